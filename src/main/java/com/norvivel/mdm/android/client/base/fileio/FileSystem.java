/*
 * Static helpers for local file work: creating folders and text files, encrypting and decrypting
 * files through CipherAES, GZIP-compressing and expanding single files, reading sizes and leading
 * bytes, copying, and deleting files or folders, optionally by a name pattern. Most stream-based
 * operations first check that the input exists and call createFolderForFile to build the output's
 * parent folders. They then pump 32 KB chunks from input to output, yielding the thread after each
 * chunk. Deletion runs through delete and the private deleteWithWildcard, which call each other so
 * that folders are emptied before removal. WildcardFileFilter decides which children match.
 */
package com.norvivel.mdm.android.client.base.fileio;

import android.content.Context;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.exceptions.io.TargetAlreadyExistException;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.filecommands.FileHelper;
import com.norvivel.mdm.android.client.security.CipherAES;
import com.norvivel.mdm.android.client.security.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

public class FileSystem {

    private static final String TAG = Constants.TAG_PREFFIX + "FS";
    /**
     * Appended to the absolute path of Util.getPublicFolder() by getExterenalCachePath; the
     * leading slash joins it to that path.
     */
    private static final String MDM_TEMP_CACHE_DIR = "/Android/data/com.norvivel.mdm.android.client/cache/";
    /**
     * Bit flags shared with WildcardFileFilter. FILTER_ALL is 3, with both bits set, so a test
     * like (filter & FILTER_FILES) == FILTER_FILES passes for both FILTER_FILES and FILTER_ALL.
     */
    public static final int FILTER_FILES = 1;
    public static final int FILTER_FOLDERS = 2;
    public static final int FILTER_ALL = FILTER_FOLDERS | FILTER_FILES;

    /**
     * Creates the parent folders of filePath only when filePath itself does not exist yet; an
     * existing file or folder at that path leaves everything as is. Existing parents are not an
     * error, since throwIfExists is passed as false.
     */
    public static void createFolderForFile(final String filePath) throws Exception {
        File pathFile = new File(filePath);
        if (pathFile.exists() == false) {
            FileSystem.createFolder(pathFile.getParent(), false);
        }
    }

    /**
     * Writes contents through an OutputStreamWriter, which uses the platform default charset,
     * replacing any existing file after its parent folders are created. Any failure is rethrown as
     * a plain Exception carrying only the original message, not the cause.
     */
    public static void createTextFile(final String nameWithPath, final String contents) throws Exception {
        createFolderForFile(nameWithPath);
        OutputStreamWriter writer = null;
        FileOutputStream fos = null;
        try {

            String fullName = nameWithPath;
            fos = new FileOutputStream(fullName);
            writer = new OutputStreamWriter(fos);
            writer.write(contents);
            writer.flush();
            fos.close();
        } catch (final Exception e) {

            throw new Exception("Failed to create file '" + nameWithPath + "' reason = " + e.getMessage());
        } finally {
            if (writer != null) {
                writer.close();
            }
            if (fos != null) {
                fos.close();
            }

        }
    }

    public static boolean fileExists(final String name) {

        final File file = new File(name);
        return file.exists();
    }

    /**
     * Creates path and every missing ancestor one level at a time. Example: "/a/b" becomes
     * "/a/b/", then the loop checks "/", "/a/" and "/a/b/" at each slash and calls mkdir on those
     * that are missing. If the full path already exists it returns quietly, or throws
     * TargetAlreadyExistException when throwIfExists is set. Every failure, that one included, is
     * rewrapped as a plain Exception whose message starts with "Failed to create folder".
     */
    public static void createFolder(final String path, final boolean throwIfExists) throws Exception {
        String folderName = path;
        if (folderName.endsWith("/") == false) {
            // The trailing slash lets the loop below reach the last level too, since a folder is
            // only created when a '/' has just been appended.
            folderName += "/";
        }
        try {

            final File folderPathFile = new File(folderName);
            if (folderPathFile.exists() == true) {
                if (throwIfExists) {
                    throw new TargetAlreadyExistException("Folder already exist = '" + folderName + "'");
                }
            } else {
                StringBuilder completePathStringBuilder = new StringBuilder();
                for (int i = 0; i < folderName.length(); ++i) {
                    char ch = folderName.charAt(i);
                    completePathStringBuilder.append(ch);
                    if (ch == '/') {
                        // Create each missing folder level in turn
                        File currentCreationFolder = new File(completePathStringBuilder.toString());
                        if (currentCreationFolder.exists() == false) {
                            // mkdir creates one level only, so its parent must already exist; the
                            // left-to-right walk ensures that.
                            boolean result = currentCreationFolder.mkdir();
                            if (!result) {
                                throw new Exception("Folder '" + currentCreationFolder.getAbsolutePath() + "' wasn't created!");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new Exception("Failed to create folder = " + e.getMessage());
        }
    }

    /**
     * Encrypts inputFileName into outputFileName with CipherAES in ENCRYPT_MODE, passing
     * encryptionKey as both key and vector. Throws FileNotFoundException if the input is missing;
     * otherwise the output is created or overwritten.
     */
    public static void encryptFile(String inputFileName, String outputFileName, byte[] encryptionKey) throws Exception {
        CipherAES cipherEnc;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {

            File inputFile = new File(inputFileName);
            File outputFile = new File(outputFileName);
            if (inputFile.exists() == false) {
                throw new FileNotFoundException(inputFileName);
            }

            createFolderForFile(outputFile.getAbsolutePath());
            fis = new FileInputStream(inputFile.getAbsolutePath());
            fos = new FileOutputStream(outputFile.getAbsolutePath());

            // Create encryption/decryption objects
            cipherEnc = new CipherAES(encryptionKey, // key
                    encryptionKey, // vector
                    Cipher.ENCRYPT_MODE);

            final int bufferSize = 1024 * 32;

            long readBytes = 0;
            byte[] readBuffer = new byte[bufferSize];

            while (true) {
                int amountRead = fis.read(readBuffer, 0, bufferSize);
                if (amountRead < 0) {
                    break;
                } else {
                    readBytes += amountRead;

                    // Each chunk goes to update and whatever bytes it returns are written at once,
                    // so memory use stays near the buffer size regardless of file length.
                    byte[] updateBytes = cipherEnc.update(readBuffer, amountRead);

                    fos.write(updateBytes, 0, updateBytes.length);

                    Thread.yield();
                }
            }

            // readBytes counts plaintext bytes. Example: a 35-byte file gives 35 % 16 = 3, so
            // padCount = 13 space characters, bringing the total fed to the cipher to 48 bytes. A
            // length that is already a multiple of 16, an empty file included, gets no padding.
            if (readBytes % 16 != 0) {
                // Write padding since the encryption requires a multiple of 16 bytes
                final int padCount = 16 - (int) (readBytes % 16);
                byte[] padding = new byte[padCount];
                for (int i = 0; i < padCount; ++i) {
                    padding[i] = ' ';
                }

                byte[] padUpdateBytes = cipherEnc.update(padding, padding.length);
                if (padUpdateBytes != null && padUpdateBytes.length > 0) {
                    fos.write(padUpdateBytes, 0, padUpdateBytes.length);
                }

            }

            // updateFinish is called only after all input, padding included, has gone through
            // update, so its output is written last.
            byte[] finalBytes2 = cipherEnc.updateFinish();
            if (finalBytes2 != null && finalBytes2.length > 0) {
                fos.write(finalBytes2, 0, finalBytes2.length);
            }
        } catch (final Exception e) {

            // Rethrown unchanged; the finally block still closes both streams, and any partly
            // written output file is left in place.
            throw e;
        } finally {
            safeClose(fis, fos);
        }
    }

    public static void decryptFile(String inputFileName, String outputFileName, byte[] encryptionKey) throws Exception {
        CipherAES cipherEnc;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {

            File inputFile = new File(inputFileName);
            File outputFile = new File(outputFileName);

            if (inputFile.exists() == false) {
                throw new FileNotFoundException(inputFileName);
            }

            createFolderForFile(outputFile.getAbsolutePath());
            fis = new FileInputStream(inputFile.getAbsolutePath());
            fos = new FileOutputStream(outputFile.getAbsolutePath());

            // Create encryption/decryption objects
            cipherEnc = new CipherAES(encryptionKey, // key
                    encryptionKey, // vector
                    Cipher.DECRYPT_MODE);

            final int bufferSize = 1024 * 32;

            long readBytes = 0;
            // Totals the bytes written to the output file, that is, the cipher's output, for the
            // log line below.
            long encryptedBytes = 0;
            byte[] readBuffer = new byte[bufferSize];
            while (true) {
                int amountRead = fis.read(readBuffer, 0, bufferSize);
                if (amountRead < 0) {
                    break;
                } else {
                    readBytes += amountRead;
                    byte[] updateBytes = cipherEnc.update(readBuffer, amountRead);

                    encryptedBytes += updateBytes.length;
                    fos.write(updateBytes, 0, updateBytes.length);


                    Thread.yield();
                }
            }

            byte[] finalBytes = cipherEnc.updateFinish();
            if (finalBytes != null && finalBytes.length > 0) {
                encryptedBytes += finalBytes.length;
                fos.write(finalBytes, 0, finalBytes.length);
            }

            // Logging both counts lets a size difference between the encrypted input and the
            // decrypted output be seen.
            AppLog.i(TAG, "decrypt input:" + readBytes + " output:" + encryptedBytes);
        } catch (final Exception e) {

            throw e;
        } finally {
            safeClose(fis, fos);
        }

    }

    /**
     * GZIP a file at the given path, and put the result in the given archive file.
     */
    public static void zipFile(String inputFileName, String outputFileName) throws Exception {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        GZIPOutputStream gos = null;

        try {

            File inputFile = new File(inputFileName);
            File outputZipFile = new File(outputFileName);

            if (inputFile.exists() == false) {
                throw new FileNotFoundException(inputFileName);
            }

            createFolderForFile(outputZipFile.getAbsolutePath());
            fis = new FileInputStream(inputFile.getAbsolutePath());
            fos = new FileOutputStream(outputZipFile.getAbsolutePath());

            final int bufferSize = 1024 * 32;

            byte[] readBuffer = new byte[bufferSize];

            // The GZIP stream wraps fos, so compressed bytes reach the file only through gos.
            gos = new GZIPOutputStream(fos);
            while (true) {
                int amountRead = fis.read(readBuffer, 0, bufferSize);
                if (amountRead < 0) {
                    break;
                } else {
                    gos.write(readBuffer, 0, amountRead);

                    Thread.yield();
                }
            }

            gos.flush();
            // Closing gos finishes the GZIP data and writes its trailer before fos is closed;
            // closing gos also closes fos, so the next close has nothing left to do.
            gos.close();
            fos.close();
        } catch (final Exception e) {

            // On failure gos is closed first, ignoring errors, then fos, before the original
            // exception is rethrown; fis is closed by the finally block on both paths.
            if (gos != null) {
                try {
                    gos.close();
                } catch (Exception ce) {
                }
            }
            safeClose(null, fos);
            throw e;
        } finally {
            safeClose(fis, null);
        }
    }

    /**
     * Closes each stream that is non-null, swallowing close errors so cleanup never hides an
     * exception already being thrown; callers pass null for a stream they close themselves.
     */
    private static void safeClose(FileInputStream fis, FileOutputStream fos) {
        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Expands a single GZIP file into outputFileName. GZIPInputStream reads the header in its
     * constructor, so an input that is not GZIP fails there after the output file has already been
     * opened, leaving it empty.
     */
    public static void unzipFile(String inputFileName, String outputFileName) throws Exception {
        GZIPInputStream ginputStream = null;

        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            File inputFile = new File(inputFileName);
            File outputFile = new File(outputFileName);

            if (inputFile.exists() == false) {
                throw new FileNotFoundException(inputFileName);
            }

            createFolderForFile(outputFile.getAbsolutePath());

            input = new FileInputStream(inputFile.getAbsolutePath());
            output = new FileOutputStream(outputFile.getAbsolutePath());

            final int bufferSize = 1024 * 32;
            byte[] readBuffer = new byte[bufferSize];

            ginputStream = new GZIPInputStream(input);
            while (true) {
                int amountRead = ginputStream.read(readBuffer, 0, bufferSize);
                if (amountRead < 0) {
                    break;
                } else {
                    output.write(readBuffer, 0, amountRead);

                    Thread.yield();
                }
            }

            ginputStream.close();
        } catch (final Exception e) {

            throw e;
        } finally {
            // Closes the raw streams, then ginputStream again; on success ginputStream was already
            // closed in the try block.
            safeClose(input, output);
            if (ginputStream != null) {
                ginputStream.close();
            }
        }
    }

    /**
     * Returns File.length(), which is 0 for a missing file rather than an error, so this value
     * alone cannot tell a missing file from an empty one.
     */
    public static long getFileSize(final String fileName) throws Exception {
        try {

            final File fileObject = new File(fileName);
            return fileObject.length();
        } catch (final Exception e) {

            throw new Exception("Failed to read file size '" + fileName + "' reason = " + e.getMessage());
        }
    }

    /**
     * Returns the bytes delivered by a single read of at most len bytes from the start of the
     * file. An empty file makes read return -1 and the method return null, while len 0 gives an
     * empty array. A missing file is rethrown as an Exception that keeps the cause.
     */
    public static byte[] getFileContents(final String fileName, final int len) throws Exception {

        FileInputStream fileInputStream = null;
        try {

            byte[] buffer = new byte[len];
            byte[] result = null;
            fileInputStream = new FileInputStream(fileName);
            int actualRead = fileInputStream.read(buffer, 0, len);
            if (actualRead >= 0) {
                result = new byte[actualRead];
                System.arraycopy(buffer, 0, result, 0, result.length);
            }
            return result;
        } catch (final Exception e) {

            throw new Exception("Failed to retrieve file contents '" + fileName + "' reason = " + e.getMessage(), e);
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }

    }

    /**
     * Deletes fileName only if it is a regular file; a folder at that path is left untouched
     * without error, because FILTER_FILES excludes it.
     */
    public static void deleteFile(Context context, final String fileName, final boolean throwIfFolderNotFound) throws Exception {

        delete(context, fileName, FILTER_FILES, throwIfFolderNotFound);
    }

    /**
     * Deletes fileName only if it is a folder, emptying it recursively first; a regular file at
     * that path is left untouched.
     */
    public static void deleteFolder(Context context, final String fileName, final boolean throwIfFolderNotFound) throws Exception {

        delete(context, fileName, FILTER_FOLDERS, throwIfFolderNotFound);
    }

    /**
     * Deletes path when its type matches filterType: files directly, and folders after every child
     * has been deleted with FILTER_ALL through deleteWithWildcard, which calls back here for each
     * child. Example: for "/x" holding "/x/y/z", z is removed, then y, then x. A missing path is
     * ignored unless throwIfFolderNotFound is set. Failures are rewrapped at each level, so a
     * nested error gathers one "Failed to delete folder" prefix per level.
     */
    private static void delete(Context context, final String path, int filterType, final boolean throwIfFolderNotFound) throws Exception {
        try {

            File folderToDelete = new File(path);
            if (!folderToDelete.exists()) {
                if (throwIfFolderNotFound) {
                    throw new FileNotFoundException(path);
                }
            } else {
                if (folderToDelete.isFile()) {
                    if ((filterType & FILTER_FILES) == FILTER_FILES) {
                        boolean deleteResult = folderToDelete.delete();
                        if (!deleteResult) {
                            throw new Exception("Failed!");
                        }
                    }
                } else if (folderToDelete.isDirectory()) {
                    if ((filterType & FILTER_FOLDERS) == FILTER_FOLDERS) {
                        // Delete all children of the folder.
                        deleteWithWildcard(context, folderToDelete.getAbsolutePath(), "*", FILTER_ALL);

                        // File.delete removes only empty folders, hence the recursive emptying
                        // step just before it.
                        boolean deleteResult = folderToDelete.delete();
                        if (!deleteResult) {
                            throw new Exception("Failed!");
                        }
                    }
                } else {
                    MDMLogger.writeWarning(MDMLogger.LOG_TAG_MDM_EVENT, "Unknown file type on delete = " + path);
                }
            }
        } catch (final Exception e) {

            throw new Exception("Failed to delete folder '" + path + "' reason = " + e.getMessage());
        }
    }

    /**
     * Lists the children of parentPath that match wildcard and filterType, then deletes each with
     * the same filterType, passing false so a child that vanished meanwhile is not an error. A
     * null listing, when the path is not a folder or cannot be read, becomes an IOException.
     */
    private static void deleteWithWildcard(final Context context, final String parentPath, final String wildcard, final int filterType) throws Exception {
        String pathToSearch = parentPath.endsWith("/") ? parentPath : parentPath + "/";
        WildcardFileFilter wff = new WildcardFileFilter(wildcard, filterType);
        File[] files = getFiles(pathToSearch, wff);
        if (files == null) {
            throw new IOException("Cannot list contents of '" + pathToSearch + "'");
        }
        for (File file : files) {
            delete(context, file.getAbsolutePath(), filterType, false);
        }
    }

    /**
     * Delete using wildcards - only works for the last part of the path, within a single folder.
     * parent = "/my/path/*aXX" - deletes entries of "/my/path/" whose names end with "aXX", e.g. "/my/path/bbbbcdaXX".
     * A path without '*' deletes just that file.
     */
    public static void deleteWithWildcard(final Context context, final String parentPath, final int filterType) throws Exception {
        int firstPosition = parentPath.indexOf('*');
        if (firstPosition >= 0) {
            int lastSlash = parentPath.lastIndexOf('/');
            if (lastSlash < 0) {
                // Invalid wildcard - there should always be an end
                throw new Exception("Wildcard end char not found!");
            }
            deleteWithWildcard(context, parentPath.substring(0, lastSlash), parentPath.substring(lastSlash + 1), filterType);
        } else {
            // Just the file.
            deleteFile(context, parentPath, false);
        }
    }

    /**
     * Builds the cache folder path under the public folder from Util, ending in '/'; nothing here
     * creates that folder.
     */
    public static String getExterenalCachePath() {
        return Util.getPublicFolder().getAbsolutePath() + MDM_TEMP_CACHE_DIR;
    }

    /**
     * Returns null rather than an empty array when parentPath is not a readable folder, as
     * File.listFiles does, so callers must check for null.
     */
    public static File[] getFiles(final String parentPath, final FileFilter filter) throws Exception {
        try {

            File parentFolder = new File(parentPath);
            return parentFolder.listFiles(filter);
        } catch (final Exception e) {

            throw new Exception("Failed to list files !" + e.getMessage());
        }
    }

    /**
     * Copies from into to in 32 KB chunks, overwriting to, and deletes from afterwards when
     * removeOriginal is set.
     */
    public static void copy(final String from, final String to, final boolean removeOriginal) throws Exception {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            AppLog.i(TAG, "copy(" + from + "," + to + "," + removeOriginal + ")");
            try {
                // Parent folders are first made with Files.createDirectories. A failure there is
                // only logged, and createFolder below tries again and throws if it also fails.
                Path path = Paths.get(to);
                Path folder = path.getParent();

                AppLog.i(TAG, "creating parent folder:" + folder.toString());
                Files.createDirectories(folder);
            } catch (IOException e) {
                AppLog.w(TAG, "folder:" + e.getMessage(), e);
            }

            // Equal paths return before anything is opened; opening the same file for output would
            // empty it before it could be read.
            if(from.equals(to)) {
                AppLog.i(TAG, "skipping, same file");
                return;
            }

            File inputFile = new File(from);
            File outputFile = new File(to);

            createFolder(outputFile.getParent(), false);

            fis = new FileInputStream(inputFile.getAbsolutePath());
            fos = new FileOutputStream(outputFile.getAbsolutePath());

            final int bufferSize = 1024 * 32;

            byte[] readBuffer = new byte[bufferSize];

            while (true) {
                int amountRead = fis.read(readBuffer, 0, bufferSize);
                if (amountRead < 0) {
                    break;
                } else {
                    fos.write(readBuffer, 0, amountRead);

                    Thread.yield();
                }
            }

            // Delete input file if copy finished ok.
            if (removeOriginal) {
                // fis is closed and nulled before the delete, so the file is no longer held open
                // and the finally block does not close it again.
                fis.close();
                fis = null;
                FileHelper.delete(inputFile);
            }

        } catch (final Exception e) {

            throw e;
        } finally {
            safeClose(fis, fos);
        }
    }
}
