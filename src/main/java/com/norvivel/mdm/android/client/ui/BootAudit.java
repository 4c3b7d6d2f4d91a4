/*
 * Writes boot-time trace lines to logcat and appends them to boot.log in the public folder, but
 * only when Release.VERBOSE is set. An exception's stack trace goes between begin and end markers.
 * i goes only through trace, so it does nothing in non-verbose builds, while e always logs the
 * plain message to logcat first. Failures while writing the file are swallowed.
 */
package com.norvivel.mdm.android.client.ui;

import android.util.Log;

import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.tools.WarningHelper;
import com.norvivel.mdm.android.client.security.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BootAudit {
    public static final String CRLF = "\r\n";

    public static void i(String tag, String string) {
        trace("INFO", tag, string, null);
    }
    public static void e(String tag, String string, Throwable th) {
        Log.e(tag, string);
        trace("ERROR", tag, string, th);
    }

    public static void trace(String level, String tag, String string, Throwable th) {
        if (!Release.VERBOSE) {
            return;
        }
        FileOutputStream trace = null;
        try {
            Date date = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The line is the timestamp, two spaces, the level, a space, the tag, two spaces and
            // the message.
            String c = df.format(date) + "  " + level +" " +tag + "  " + string;
            if ( th== null){
                Log.w(tag, c );
            } else {
                Log.e(tag, c, th );
            }
            File file = new File(Util.getPublicFolder(), "boot.log");
            // Append mode makes each call add to the existing log instead of replacing it.
            trace = new FileOutputStream(file, true);
            OutputStreamWriter outputStream = new OutputStreamWriter(trace);
            outputStream.write(c + CRLF);
            // The writer's buffer must be flushed before raw bytes go to the underlying stream, or
            // the message line could land after the stack trace.
            outputStream.flush();
            if (th != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                th.printStackTrace(pw);
                trace.write("[EXCEPTION STACK TRACE BEGIN]\r\n".getBytes());
                trace.write((sw.toString() + CRLF).getBytes());
                trace.write("[EXCEPTION STACK TRACE END]\r\n".getBytes());

            }
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
           WarningHelper.doNotDisplay(e);
        }
        finally {
            if (trace != null) {
                try {
                    trace.close();
                } catch (IOException e) {
                    WarningHelper.doNotDisplay(e);
                }
            }
        }
    }
}
