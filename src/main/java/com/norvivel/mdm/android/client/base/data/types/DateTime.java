/*
 * Static helpers that render an epoch-millisecond timestamp as text through Android's DateFormat
 * patterns: a short month/day clock form, a debug form that appends the raw millisecond value, and
 * a compact separator-free form.
 */
package com.norvivel.mdm.android.client.base.data.types;

import android.text.format.DateFormat;

public class DateTime {

    public static String formatTimeSmall(long time) {
        return DateFormat.format("M/d kk:mm", time).toString();
    }

    private static String formatDate(long time) {
        return DateFormat.format("dd.MM.yyyy", time).toString();
    }

    public static String formatFullDebug(long time) {
        return formatDate(time) + " " + DateFormat.format("kk:mm:ss", time) + " (" + time + ")";
    }

    /**
     * Produces fourteen digits in year, month, day, hour, minute, second order with no separators
     * between them.
     */
    public static String formatMDMTime(long time) {
        return (String) DateFormat.format("yyyyMMddkkmmss", time);
    }
}
