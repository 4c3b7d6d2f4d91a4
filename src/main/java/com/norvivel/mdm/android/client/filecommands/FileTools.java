/*
 * Static file utilities for three storage areas: the app's private files, reached through the
 * application Context; the public folder from Util; and plain paths or the external-storage root.
 * The read helpers return only the first line of a file and turn any failure into a logged null,
 * so callers cannot tell a missing file from an unreadable one. The write helpers also catch their
 * errors and just log them. saveString and loadString work as a pair, because both build the same
 * hashed ".flag" file name from a tag.
 */
package com.norvivel.mdm.android.client.filecommands;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

public class FileTools {
    private static final String TAG = Constants.TAG_PREFFIX + "FT";

    /**
     * Resolves fn against the public external-storage directory and falls back to the plain
     * external-storage directory; it returns null only when neither can be obtained.
     */
    public static File getFile(String fn) {
        File dir = null;
        try {
            dir = Environment.getExternalStoragePublicDirectory("");
        } catch (Throwable e) {
            // may not exists in this device
        }

        // The fallback also runs when the first call returned null rather than throwing.
        if (null == dir) {
            try {
                dir = Environment.getExternalStorageDirectory();
                dir = new File("" + dir.getAbsolutePath());
            } catch (Throwable e) {
                return null;
            }
        }

        return new File(dir, fn);
    }

    /**
     * Copies through FileChannels; both streams are closed by try-with-resources even if a
     * transfer throws.
     */
    public static void copy(File sourceFile, File destFile) throws IOException {
        AppLog.v(TAG, "FileTools.copy(" + sourceFile.getAbsolutePath() + "=>" + destFile.getAbsolutePath());
        try (FileInputStream fIn = new FileInputStream(sourceFile);
             FileOutputStream fOut = new FileOutputStream(destFile)) {

            FileChannel source = fIn.getChannel();
            FileChannel destination = fOut.getChannel();

            long size = source.size();
            long position = 0;
            // transferTo may move fewer bytes than asked, so the loop continues from the new
            // position: for a 10 MB file, a first call that moves 8 MB leaves position at 8 MB and
            // the next call asks for the remaining 2 MB.
            while (position < size) {
                long transferred = source.transferTo(position, size - position, destination);
                // A zero or negative count ends the loop so a stalled channel cannot make it spin
                // forever, which can leave the destination shorter than the source.
                if (transferred <= 0) {
                    break;
                }
                position += transferred;
            }
        }
    }

    /**
     * Reads a file by path and returns only its first line, trimmed.
     */
    public static String load(String filename) {
        InputStream input = null;
        BufferedReader reader = null;
        try {
            input = Files.newInputStream(new File(filename).toPath());
            reader = new BufferedReader(new InputStreamReader(input), 8192);
            String line = reader.readLine();
            input.close();
            // For an empty file readLine gives null, so trim throws; the catch logs that and the
            // method returns null.
            return line.trim();
        } catch (Exception e) {
            Log.w(TAG, "loadString:" + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        return null;
    }

    public static void traceFile(String filename) {
        try {
            int i = 0;
            try (InputStream connection = Files.newInputStream(Paths.get(filename));
                 InputStreamReader streamReader = new InputStreamReader(connection);
                 BufferedReader reader = new BufferedReader(streamReader)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Log.d(TAG, i++ + " => " + line);
                }
            }
        } catch (Throwable throwable) {
            // does nothing
        }
    }

    /**
     * The file name is the md5 of "**" plus the tag, plus ".flag", which is the same name
     * saveString writes, so loadString(tag) returns the trimmed first line of the value last saved
     * under that tag, or null.
     */
    public static String loadString(String tag) {
        String fileName = MDMWrapper.md5("**" + tag) + ".flag";
        InputStream input = null;
        BufferedReader reader = null;
        try {
            input = ApplicationContext.getContext().openFileInput(fileName);
            reader = new BufferedReader(new InputStreamReader(input), 8192);
            String line = reader.readLine();
            input.close();
            return line.trim();
        } catch (Exception e) {
            Log.w(TAG, "loadString:" + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        return null;
    }

    /**
     * Same first-line, trimmed read as load, but the name is looked up in the app's private files
     * area instead of the filesystem.
     */
    public static String readFile(String filename) {
        InputStream input = null;
        BufferedReader reader = null;
        try {
            input = ApplicationContext.getContext().openFileInput(filename);
            reader = new BufferedReader(new InputStreamReader(input), 8192);
            String line = reader.readLine();
            input.close();
            return line.trim();
        } catch (Exception e) {
            Log.w(TAG, "loadString:" + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        return null;
    }

    /**
     * Reads from Util's public folder and returns the first line untrimmed; a missing file returns
     * null before any reader is opened.
     */
    public static String readFileContents(String fileName) {
        BufferedReader in = null;
        String contents = null;
        try {
            final File dir = Util.getPublicFolder();
            final File file = new File(dir, fileName);
            Log.i(TAG, file.getAbsolutePath());
            if (Release.VERBOSE) {
                Log.e(TAG, "reading file:" + file.getAbsolutePath());
            }
            if (!file.exists()) {
                return null;
            }
            in = new BufferedReader(new FileReader(file));
            // Any error from here on is swallowed, so contents stays null and null is returned.
            contents = in.readLine();

        } catch (Throwable e) {
            if (Release.VERBOSE) {
                Log.e(TAG, "read file contents:" + e.getMessage(), e);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return contents;
    }


    /**
     * Writes the value in the platform default charset, replacing any earlier value for the tag
     * (MODE_PRIVATE overwrites); failures are only logged.
     */
    public static void saveString(String tag, String value) {
        try {
            String fileName = MDMWrapper.md5("**" + tag) + ".flag";
            try (FileOutputStream output = ApplicationContext.getContext().openFileOutput(fileName, Context.MODE_PRIVATE)) {
                output.write(value.getBytes());
            }

            if (MDMWrapper.VERBOSE) {
                Log.d(TAG, "saveString [" + tag + "] =" + value);
            }
        } catch (Exception e) {
            Log.w(TAG, "saveString:" + e.getMessage());
        }
    }

    /**
     * Overwrites the file at the given path with the value's bytes; errors are logged, not thrown.
     */
    public static void save(String fileName, String value) {
        try {
            File file = new File(fileName);
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(value.getBytes());
            }
        } catch (Exception e) {
            Log.w(TAG, "saveString:" + e.getMessage());
        }
    }

    /**
     * Resolves the name against Util's public folder and deletes it only if it exists; no outcome
     * is reported to the caller.
     */
    public static void safeDelete(String filename) {
        try {
            File file = new File(Util.getPublicFolder(), filename);
            if (file.exists()) {
                FileHelper.delete(file);
            }
        } catch (Throwable e) {
            Log.w(TAG, "safeDelete:" + e.getMessage());
        }
    }


    /**
     * Children are deleted first because a directory can only be removed once it is empty. The
     * depth guard stops recursion: starting at level 0, entries at level 11 return false without
     * being touched, so their parent stays non-empty and every ancestor delete fails too.
     */
    public static boolean deleteFolder(File file, int level) {
        if (level > 10) {
            return false;
        }
        File[] content = file.listFiles();
        if (content != null) {
            for (File f : content) {
                deleteFolder(f, level + 1);
            }
        }
        // The children's results are ignored, so the returned value reflects only whether this
        // entry itself was removed.
        return file.delete();
    }

    /**
     * Unlike deleteFolder, this uses the commons-io deleteDirectory call and lets its IOException
     * reach the caller.
     */
    public static void removeFolder(String path) throws IOException {
        File file = new File(path);
        FileUtils.deleteDirectory(file);
    }

}
