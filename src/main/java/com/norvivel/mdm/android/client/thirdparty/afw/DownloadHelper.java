/*
 * Downloads a URL into a file in one of the app's storage areas and returns that file. Each
 * download method opens the URL and creates the output file. It then copies the body in 1024-byte
 * chunks and closes both streams in a finally block, ignoring errors on close. An IOException from
 * the connection or the copy reaches the caller. getPath maps a short keyword to a directory.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.app.Activity;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

public class DownloadHelper {
    private static final int BUFFER_SIZE = 1024;
    private static final String TAG = Constants.TAG_PREFFIX + "DH";

    public static File downloadToTempFile(String url, String filePath) throws IOException {


        // Prefixing the current millisecond count keeps repeated downloads of one name apart;
        // report.pdf becomes the millisecond count, an underscore, then report.pdf, inside the
        // app's external files directory.
        String fullPath = System.currentTimeMillis() + "_" + filePath;
        File downloadedFile = new File(ApplicationContext.getContext().getExternalFilesDir(null), fullPath);

        URL u = new URL(url);
        u.openConnection().connect();
        BufferedInputStream stream = new BufferedInputStream(u.openStream());

        OutputStream fos;

        // If the output file cannot be created, the already open input stream is closed before the
        // error is rethrown, because the finally block below covers only the copy.
        try {
            fos = Files.newOutputStream(downloadedFile.toPath());
        } catch (IOException | RuntimeException e) {
            try {
                stream.close();
            } catch (Exception closeError) {
            }
            throw e;
        }
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = 0;

            // read returns -1 at end of stream, and only bytesRead bytes of each chunk are
            // written, so a short last read copies no stale buffer contents.
            while ((bytesRead = stream.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
            fos.flush();
        } finally {
            try {
                fos.close();
            } catch (Exception e) {

            }

            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        AppLog.i(TAG, "Download successful:" + downloadedFile.getAbsolutePath());
        return downloadedFile;
    }

    public static File downloadToPrivateFile(String url, String filePath) throws IOException {
        AppLog.d(TAG, "downloading:" + url + " => " + filePath);
        // The name is used as given under the app's private files directory, so an existing file
        // of that name is overwritten.
        File downloadedFile = new File(ApplicationContext.getContext().getFilesDir(), filePath);

        URL u = new URL(url);
        u.openConnection().connect();
        BufferedInputStream stream = new BufferedInputStream(u.openStream());

        OutputStream fos;

        try {
            fos = Files.newOutputStream(downloadedFile.toPath());
        } catch (IOException | RuntimeException e) {
            try {
                stream.close();
            } catch (Exception closeError) {
            }
            throw e;
        }

        // Counts the copied bytes so that an empty body can be told apart from a real download.
        long sumBytes = 0;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = 0;

            while ((bytesRead = stream.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
                sumBytes += bytesRead;
            }
            fos.flush();
        } finally {
            try {
                fos.close();
            } catch (Exception e) {

            }

            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        // A zero-byte body yields null even though the output file was created, so callers must
        // handle null.
        if (sumBytes == 0) {
            return null;
        }
        AppLog.i(TAG, "Download successful:" + downloadedFile.getAbsolutePath() + " with " + sumBytes + " bytes");
        return downloadedFile;
    }


    public static File downloadToCachedFile(Activity activity, String url) throws IOException {
        // Makes sure the documents subfolder of the cache exists; the result of mkdir is not
        // checked, so a failure shows up when the output file is opened.
        File downloadedFile = new File(activity.getCacheDir(), "documents");
        if (!downloadedFile.exists()) {
            downloadedFile.mkdir();
        }
        // Every call writes to the same cached.apk name and replaces the previous download.
        downloadedFile = new File(activity.getCacheDir(), "documents/cached.apk");
        URL u = new URL(url);
        u.openConnection().connect();
        BufferedInputStream stream = new BufferedInputStream(u.openStream());

        OutputStream fos;

        try {
            fos = Files.newOutputStream(downloadedFile.toPath());
        } catch (IOException | RuntimeException e) {
            try {
                stream.close();
            } catch (Exception closeError) {
            }
            throw e;
        }
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = 0;

            while ((bytesRead = stream.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
            fos.flush();
        } finally {
            try {
                fos.close();
            } catch (Exception e) {

            }

            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        AppLog.i(TAG, "Download successful:" + downloadedFile.getAbsolutePath());
        return downloadedFile;
    }


	/**
	 * Maps a keyword to a directory: cache gives the documents subfolder of the cache directory,
	 * created if missing; private gives the app files directory; any other value gives the fixed
	 * /mnt/sdcard/ path.
	 */
	public static File getPath(String path) {
		File dir = null;
		if (StringHelper.equals(path,"cache")) {
			dir = new File(ApplicationContext.getContext().getCacheDir(), "documents");
			if (!dir.exists()) {
				dir.mkdir();
			}
		}
        else if (StringHelper.equals(path,"private")) {
            dir = ApplicationContext.getContext().getFilesDir();
        }
		else {
			dir = new File("/mnt/sdcard/");
		}
		return dir;

	}

}
