/*
 * Matches file names against a pattern split at its first '*' and keeps only files, folders or
 * both according to a FILTER_* bit mask from FileSystem. The constructor splits the pattern once,
 * and accept first applies the type mask, then compares the name.
 */
package com.norvivel.mdm.android.client.base.fileio;

import java.io.File;
import java.io.FileFilter;

public class WildcardFileFilter implements FileFilter {
    public static final String WILDCARD_ALL = "*";

    private final String _wildcard;
    private String _leftPart = null;
    private String _rightPart = null;
    private final int _filter;

    /**
     * Splits at the first '*' only. Example: "ab*c" gives left "ab" and right "c"; any later '*'
     * stays in the right part and is matched literally. Without a '*', both parts stay null.
     */
    public WildcardFileFilter(String wildcard, int filter) {
        _wildcard = wildcard;
        _filter = filter;

        final int position = wildcard.indexOf(WILDCARD_ALL);
        if (position >= 0) {
            _leftPart = wildcard.substring(0, position);
            _rightPart = wildcard.substring(position + 1);
        }
    }

    @Override
    public boolean accept(File file) {
        String fileName = file.getName();
        // With FILTER_ALL the type is not checked at all, so entries that are neither file nor
        // folder can still match.
        if (_filter != FileSystem.FILTER_ALL) {
            if (file.isFile()) {
                if ((_filter & FileSystem.FILTER_FILES) != FileSystem.FILTER_FILES) {
                    // We are only interested in folders, but this isn't one
                    return false;
                }
            } else if (file.isDirectory()) {
                if ((_filter & FileSystem.FILTER_FOLDERS) != FileSystem.FILTER_FOLDERS) {
                    // We are only interested in files, but this isn't one
                    return false;
                }
            } else {
                // Unknown type
                return false;
            }
        }

        if (_leftPart == null) {
            // No wildcard character, so exact match
            return fileName.equals(_wildcard);
        }

        // The length check keeps prefix and suffix from overlapping: pattern "ab*ba" against "aba"
        // gives 3 < 4, so it is rejected even though it starts with "ab" and ends with "ba".
        return fileName.length() >= _leftPart.length() + _rightPart.length() &&
                (_leftPart.length() == 0 || fileName.startsWith(_leftPart)) &&
                (_rightPart.length() == 0 || fileName.endsWith(_rightPart));
    }
}
