/*
 * Wraps String.replaceAll, so the second argument is a regular expression, not literal text.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

class StringUtility {

    /**
     * As <code>value.replaceAll(regex, replacement)</code>.
     */
    public static String replaceAll(String value, String regex, String replacement) {
        return value.replaceAll(regex, replacement);
    }

}
