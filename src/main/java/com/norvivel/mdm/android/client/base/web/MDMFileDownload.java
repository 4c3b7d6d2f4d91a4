/*
 * Downloads one file from an MDM server in MD5-checked chunks, writing them to a temporary file
 * that is copied to the destination once every byte has arrived. downloadFileBlocking sets the
 * request fields and runs startDownload. startDownload first calls isDownloadNeeded, a handshake
 * that yields the download ID, size, server modified date and hash. It then loops over
 * downloadNextFileChunk and ends with finishDownload, which confirms completion with the server.
 * The handshake must run first, because it fills _downloadID, _fullFileSize, _lastModified and
 * _destTempFilename, which every chunk request and the final copy read. A small master file in the
 * app's files folder keeps the download ID, date and temp path between runs.
 */
package com.norvivel.mdm.android.client.base.web;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.data.types.DateTime;
import com.norvivel.mdm.android.client.base.exceptions.io.TargetAlreadyExistException;
import com.norvivel.mdm.android.client.base.exceptions.io.WriteNotAllowedException;
import com.norvivel.mdm.android.client.base.fileio.FileSystem;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.Algorithms;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.filecommands.FileHelper;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.Util;
import com.norvivel.mdm.android.client.ui.UserLog;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Map;

public class MDMFileDownload {
    /**
     * Private app files folder with a trailing slash, so file names can be appended directly; it
     * always holds the master file and, in most cases, the raw temp file.
     */
    private final String DOWNLOAD_DIR;
    /**
     * Master file with three lines (downloadID=, lastModified=, temp=), written by create and
     * parsed by load.
     */
    private final static String TEMP_MASTER_FILENAME = "ftransfer_temp.tmp";
    private final static String TEMP_RAW_FILENAME = "ftransfer_temp.raw";
    private static final String MDM_HEADER_MD5 = "MDM-MD5";
    private static final String MDM_HEADER_MODIFIED_DATE = "MDM-Modified-FileDate";
    private static final String MDM_HEADER_DOWNLOAD_ID = "MDM-DownloadID";
    private static final String MDM_HEADER_FILE_SIZE = "MDM-FileSize";
    private static final String MDM_HEADER_FILE_HASH = "MDM-FileHash";
    private static final byte STATUS_NOT_STARTED = (byte) 0;
    private static final byte STATUS_STARTED = (byte) 1;
    private static final byte STATUS_DOWNLOADING = (byte) 2;
    private static final byte STATUS_DONE_OK = (byte) 3;
    private static final byte STATUS_DONE_FAILED = (byte) 4;
    private static final String TAG = Constants.TAG_PREFFIX + "FD";
    private final String _logTag;
    private final String _imei;
    private final Context _context;
    private final String originalFileName;
    private String _sourceServerURL;
    private String _destFilename;
    private String _destTempFilename;
    /**
     * Parsed from the MDM-FileSize header; the chunk loop ends only when _downloadedSize equals
     * this exactly.
     */
    private long _fullFileSize;
    private long _mdmFileID;
    private long _downloadedSize;
    /**
     * Bytes asked for in the next range request; it doubles after a clean chunk and drops to a
     * quarter after a failure, bounded by the HTTP packet limits.
     */
    private int _currentChunkSize;
    private int _chunksDownloaded;
    private String _downloadID;
    /**
     * Overwritten by each server response, while _lastModified keeps the date fixed when the
     * transfer began; a mismatch between the two means the file changed mid-download.
     */
    private String _lastModifiedOnServer;
    private String _lastModified;
    /**
     * Body of the most recent HTTP response; the handshake, chunk and finish requests all reuse
     * this one field.
     */
    private byte[] _chunkData;
    /**
     * Moves from NOT_STARTED to STARTED to DOWNLOADING (only when a transfer is needed), and ends
     * at DONE_OK or DONE_FAILED.
     */
    private byte _status;
    /**
     * startDownload stores its failure here instead of throwing; downloadFileBlocking rethrows it.
     */
    private Exception _lastKnownException;
    private String _password;
    /**
     * When false, create refuses to replace an existing destination file.
     */
    private boolean _overwrite;

    /**
     * Resets all transfer state and takes the app context from the wrapper; the device IMEI read
     * here is sent as the "imei" parameter on every request.
     */
    public MDMFileDownload(String logTag, MDMWrapper mdmServerWrapper, String originalFileName) throws Exception {
        this._sourceServerURL = "";
        this._destFilename = "";
        this._destTempFilename = "";
        this._fullFileSize = 0;
        this._mdmFileID = 0;
        this._downloadedSize = 0;
        this._currentChunkSize = 0;
        this._chunksDownloaded = 0;
        this._downloadID = "";
        this._lastKnownException = null;
        this._password = null;
        this._lastModifiedOnServer = null;
        this._lastModified = null;
        this._overwrite = true;
        this._chunkData = null;
        this._status = STATUS_NOT_STARTED;
        this._context = mdmServerWrapper.getAppContext();
        this._logTag = logTag;
        this.originalFileName = originalFileName;
        this.DOWNLOAD_DIR = this._context.getFilesDir().getAbsolutePath() + "/";
        this._imei = new MDMDeviceInfo(_context).getIMEI();
    }

    /**
     * Runs the whole download on the calling thread and returns only when it has succeeded or
     * failed; a failure surfaces as the exception startDownload recorded.
     */
    public void downloadFileBlocking(
            String host,
            String password,
            String destFilePath,
            boolean overwriteAsZero,
            long fileId) throws Exception {
        // Handshake, chunk and finish requests all go to this one endpoint, told apart by their
        // parameters.
        this._sourceServerURL = host + "/download2.php";
        this._destFilename = destFilePath;
        this._password = password;
        this._mdmFileID = fileId;
        this._overwrite = overwriteAsZero;
        AppLog.i(TAG, "downloadFileBlocking:" + this._sourceServerURL + "," + this._destFilename + "," + this._mdmFileID);
        this._status = STATUS_STARTED;
        startDownload();
        // startDownload never throws, so its result is read back from _status and
        // _lastKnownException here.
        if (this._status == STATUS_DONE_FAILED) {
            if (this.originalFileName != null) {
                UserLog.append(UserLog.Type.ERROR, "<- " + this.originalFileName + " Failed");
            } else {
                UserLog.append(UserLog.Type.ERROR, "<- " + this._destFilename + " Failed");
            }
            if (this._lastKnownException != null) {
                throw this._lastKnownException;
            }
        }
    }

    /**
     * Drives the transfer: handshake, then repeated chunk fetches written to the temp file, then
     * finishDownload. Any exception ends up in _lastKnownException with status DONE_FAILED.
     */
    private void startDownload() {
        OutputStream fileOut = null;
        try {
            if (isDownloadNeeded()) {
                this._status = STATUS_DOWNLOADING;
                this._chunkData = new byte[HTTP.MAXIMUM_PACKET_SIZE];
                File tmpFile = new File(this._destTempFilename);
                // A leftover temp file is removed, so writing always starts from an empty file,
                // which matches _downloadedSize being reset to 0 below.
                if (tmpFile.exists()) {
                    FileHelper.delete(tmpFile);
                }
                File destFolder = tmpFile.getParentFile();
                if (destFolder != null) {
                    // The temp file's folder is created if needed; if it is not writable, the
                    // download fails before any request for a chunk.
                    FileSystem.createFolder(destFolder.getAbsolutePath(), false);
                    if (!destFolder.canWrite()) {
                        throw new WriteNotAllowedException(destFolder.getAbsolutePath());
                    }
                }
                this._downloadedSize = 0;
                fileOut = Files.newOutputStream(tmpFile.toPath());
                int retries = 0;
                this._currentChunkSize = HTTP.MAXIMUM_PACKET_SIZE;
                if (this._fullFileSize <= HTTP.MAXIMUM_PACKET_SIZE) {
                    this._currentChunkSize = HTTP.MAXIMUM_PACKET_SIZE;
                }
                while (true) {
                    try {
                        AppLog.i(TAG, "_downloadedSize:" + this._downloadedSize + ",_fullFileSize=" + this._fullFileSize);
                        if (this._downloadedSize != this._fullFileSize) {
                            // The sizes differ here, so a larger downloaded size means the server
                            // sent more than it announced; the loop cannot finish and stops with
                            // an error.
                            if (this._downloadedSize >= this._fullFileSize) {
                                throw new Exception("Downloaded size = " + this._downloadedSize + " is bigger then actual file size on the server = " + this._fullFileSize + "!");
                            }
                            this._chunkData = downloadNextFileChunk();
                            if (fileOut == null) {
                                throw new NullPointerException();
                            }
                            fileOut.write(this._chunkData, 0, this._chunkData.length);
                            this._downloadedSize += this._chunkData.length;
                            this._chunksDownloaded++;
                            // After a success that followed failures, the retry counter is cleared
                            // but the reduced chunk size is kept. Otherwise the size doubles up to
                            // the maximum; for example, with limits 65536 and 4096, one failure
                            // gives 16384, and the next two successes give 32768 and then 65536.
                            if (retries > 0) {
                                retries = 0;
                            } else {
                                this._currentChunkSize = Math.min(HTTP.MAXIMUM_PACKET_SIZE, this._currentChunkSize << 1);
                            }
                        } else {
                            AppLog.i(TAG, "download completed");
                            // The stream is closed before finishDownload so that the copy reads a
                            // fully flushed temp file.
                            if (fileOut != null) {
                                fileOut.close();
                                fileOut = null;
                            }
                            // failures while finishing are retried like chunk failures
                            finishDownload(true);
                            break;
                        }
                    } catch (FileChangedOnServerException e) {
                        if (fileOut != null) {
                            fileOut.close();
                            fileOut = null;
                        }
                        isDownloadNeeded();
                        fileOut = Files.newOutputStream(Paths.get(this._destTempFilename));
                    } catch (Throwable e2) {
                        AppLog.e(TAG, "retry counter = " + retries + " " + e2.getMessage(), e2);
                        // Each failure waits five seconds. Three failures at the minimum chunk
                        // size are tolerated; the next one, with retries at 3, ends the download.
                        if (retries < 3) {
                            Thread.sleep(5000);
                            // shrink the chunk first, count retries only once it is at the minimum
                            if (this._currentChunkSize <= HTTP.MINIMUM_PACKET_SIZE) {
                                retries++;
                            } else {
                                this._currentChunkSize = Math.max(HTTP.MINIMUM_PACKET_SIZE, this._currentChunkSize >> 2);
                            }
                        } else {
                            throw new Exception(e2.getMessage(), e2);
                        }
                    }
                    // Waits about a second between requests so the loop does not hit the server
                    // back to back.
                    Thread.yield();
                    Thread.sleep(1000);
                }
            }
            // Reached after a finished loop and also when isDownloadNeeded returned false because
            // the local file already matched.
            this._status = STATUS_DONE_OK;
            MDMLogger.writeInfo(this._logTag, "<- " + this._destFilename + " [OK]");
            if (this.originalFileName != null) {
                UserLog.append(UserLog.Type.INFO, "<- " + this.originalFileName);
            } else {
                UserLog.append(UserLog.Type.INFO, "<- " + this._destFilename);
            }
        } catch (Exception e3) {
            this._lastKnownException = e3;
            this._status = STATUS_DONE_FAILED;
        } finally {
            // Closes a stream left open by an exception; a failure while closing replaces any
            // earlier result with DONE_FAILED.
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (Exception e4) {
                    this._lastKnownException = e4;
                    this._status = STATUS_DONE_FAILED;
                }
            }
        }
    }

    /**
     * Performs the start handshake and prepares the resume state. Returns false, after confirming
     * completion with the server, when the destination already matches the server hash. Otherwise
     * it validates the headers and either reuses the master file's temp path or writes a new
     * master file through create.
     */
    private boolean isDownloadNeeded() throws Exception {
        String fileSize;
        HTTPURLParameter params = new HTTPURLParameter(this._sourceServerURL);
        // The keys name the response headers to capture; their values are read back from this map
        // after connect().
        params._headersToReceive = new Hashtable<String, String>();
        params._headersToReceive.put(MDM_HEADER_DOWNLOAD_ID, "");
        params._headersToReceive.put(MDM_HEADER_FILE_SIZE, "");
        params._headersToReceive.put(MDM_HEADER_MODIFIED_DATE, "");
        params._headersToReceive.put(MDM_HEADER_FILE_HASH, "");
        params.addParameter("imei", this._imei);
        params.addParameter("pwd", this._password);
        params.addParameter("id", String.valueOf(this._mdmFileID));
        if (Release.VERBOSE) {
            AppLog.d(TAG, "Sending post to: " + this._sourceServerURL);
        }
        this._chunkData = new HTTPGetConnection(params).connect();
        if (Release.VERBOSE) {
            for (Map.Entry<String, String> e : params._headersToReceive.entrySet()) {
                AppLog.d(TAG, "received header " + e.getKey() + "=[" + e.getValue() + "]");
            }
        }
        // the server answers with '0' when the download may start
        if (this._chunkData.length <= 0 || this._chunkData[0] != (byte) 48) {
            throw new Exception("Invalid server response when starting download = " + new String(this._chunkData));
        }
        this._downloadID = params._headersToReceive.get(MDM_HEADER_DOWNLOAD_ID);
        fileSize = params._headersToReceive.get(MDM_HEADER_FILE_SIZE);
        this._lastModifiedOnServer = params._headersToReceive.get(MDM_HEADER_MODIFIED_DATE);
        // The hash comparison runs before the download ID and size are validated, so an unchanged
        // file finishes even if those headers are missing.
        if (isHashEqual(this._destFilename, params._headersToReceive.get(MDM_HEADER_FILE_HASH))) {
            finishDownload(false);
            return false;
        }
        AppLog.i(TAG, "donwload id received:" + this._downloadID + "," + this._lastModifiedOnServer + "," + fileSize);
        // IDs shorter than five characters are rejected.
        if (this._downloadID == null || this._downloadID.length() < 5) {
            throw new Exception("Invalid download ID = " + this._downloadID);
        } else if (fileSize == null || fileSize.length() <= 0) {
            throw new Exception("Invalid filesize = " + fileSize);
        } else {
            // A non-numeric size throws NumberFormatException, which ends the attempt like the
            // other handshake errors.
            this._fullFileSize = Long.parseLong(fileSize);
            if (this._lastModifiedOnServer == null || this._lastModifiedOnServer.length() == 0) {
                throw new Exception("Invalid file modified date from server = " + this._lastModifiedOnServer);
            } else if (FileSystem.fileExists(this.DOWNLOAD_DIR + TEMP_MASTER_FILENAME)) {
                String[] cfg = load();
                if (this._downloadID.equals(cfg[0])) {
                    if (this._lastModifiedOnServer.equals(cfg[1])) {
                        this._lastModified = cfg[1];
                        this._destTempFilename = cfg[2];
                    } else {
                        create();
                    }
                } else {
                    if (FileSystem.fileExists(cfg[2])) {
                        FileSystem.deleteFile(this._context, cfg[2], false);
                    }
                    FileSystem.deleteFile(this._context, this.DOWNLOAD_DIR + TEMP_MASTER_FILENAME, false);
                    create();
                }
                return true;
            } else {
                create();
                return true;
            }
        }
    }

    /**
     * Returns false whenever either value is null or the MD5 check throws; only a successful match
     * counts as equal.
     */
    private boolean isHashEqual(String destFilename, String serverFileHash) {
        if (serverFileHash != null && destFilename != null) {
            try {
                return MD5.checkMD5(serverFileHash, new File(destFilename));
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * Fetches the next range, starting at _downloadedSize, and returns its bytes only if the
     * server date is present, the MD5 header is present, the body is non-empty, the body hashes to
     * that MD5 and the date still equals _lastModified.
     */
    private byte[] downloadNextFileChunk() throws Exception {
        HTTPURLParameter params = new HTTPURLParameter(this._sourceServerURL);
        params._headersToReceive = new Hashtable<String, String>();
        params._headersToReceive.put(MDM_HEADER_MD5, "");
        params._headersToReceive.put(MDM_HEADER_MODIFIED_DATE, "");
        params.addParameter("imei", this._imei);
        params.addParameter("pwd", this._password);
        params.addParameter("downloadid", this._downloadID);
        long start = this._downloadedSize;
        // The range end is inclusive and capped at the file end: with start 1000, full size 1500
        // and chunk size 1024, min(500, 1024) = 500 gives "1000-1499/1500".
        params.addParameter("range", start + "-" + (((start + Math.min(this._fullFileSize - start, this._currentChunkSize)) - 1) + "/" + this._fullFileSize));
        // The chunk counter and timestamp are sent as a "debug" parameter and logged with the same
        // text.
        String dbgString = "chunkid" + this._chunksDownloaded + "-timestamp" + DateTime.formatMDMTime(System.currentTimeMillis());
        params.addParameter("debug", dbgString);
        AppLog.i(TAG, "download debug chunk:" + dbgString);
        this._chunkData = new HTTPGetConnection(params).connect();
        String serverMD5 = params._headersToReceive.get(MDM_HEADER_MD5);
        this._lastModifiedOnServer = params._headersToReceive.get(MDM_HEADER_MODIFIED_DATE);
        if (this._lastModifiedOnServer == null || this._lastModifiedOnServer.length() == 0) {
            // server error responses start with "//MDM"
            if (this._chunkData.length > 7 && this._chunkData[0] == (byte) 47 && this._chunkData[1] == (byte) 47 && this._chunkData[2] == (byte) 77 && this._chunkData[3] == (byte) 68 && this._chunkData[4] == (byte) 77) {
                AppLog.w(TAG, "mdm server error:" + new String(this._chunkData));
                throw new Exception("MDM server error = " + new String(this._chunkData));
            }
            AppLog.w(TAG, "modified date is wrong in server:" + this._lastModifiedOnServer);
            throw new Exception("Invalid file modified date from server = " + this._lastModifiedOnServer);
        } else if (serverMD5 == null || serverMD5.length() == 0) {
            AppLog.w(TAG, "MD5 not provided");
            throw new Exception("MD5 hash wasn't specified by the server!");
        } else if (this._chunkData.length == 0) {
            AppLog.w(TAG, "No response from server");
            throw new Exception("Empty response from the server!");
        } else if (Algorithms.generateHashMD5(this._chunkData).equals(serverMD5)) {
            // A correct chunk from a changed file raises FileChangedOnServerException, which
            // startDownload handles by starting over instead of counting a retry.
            if (this._lastModified.equals(this._lastModifiedOnServer)) {
                return this._chunkData;
            }
            AppLog.w(TAG, "File was changed in server");
            throw new FileChangedOnServerException(this._lastModifiedOnServer, this._lastModified);
        } else {
            AppLog.w(TAG, "MD5 check failde");
            throw new Exception("MD5 hash check failed!");
        }
    }

    /**
     * Copies the temp file over the destination when asked, then sends "done" in place of a byte
     * range. Local state is cleared only after the server confirms.
     */
    private void finishDownload(boolean needToMove) throws Exception {
        if (needToMove) {
            FileSystem.copy(this._destTempFilename, this._destFilename, true);
        }
        if (this.originalFileName != null) {
            UserLog.append(UserLog.Type.INFO, "<- " + this.originalFileName + " Finishing");
        } else {
            UserLog.append(UserLog.Type.INFO, "<- " + this._destFilename + " Finishing");
        }
        HTTPURLParameter params = new HTTPURLParameter(this._sourceServerURL);
        params._headersToReceive = new Hashtable<String, String>();
        params._headersToReceive.put(MDM_HEADER_MD5, "");
        params._headersToReceive.put(MDM_HEADER_MODIFIED_DATE, "");
        params.addParameter("imei", this._imei);
        params.addParameter("pwd", this._password);
        params.addParameter("downloadid", this._downloadID);
        params.addParameter("range", "done");
        this._chunkData = new HTTPGetConnection(params).connect();
        // the server confirms the end of the download with '1'
        if (this._chunkData.length <= 0 || this._chunkData[0] != (byte) 49) {
            throw new Exception("Invalid server response when finishing download = " + new String(this._chunkData));
        }
        // Removes the master and temp files, so the next run starts a fresh handshake with nothing
        // to resume.
        delete();
    }

    /**
     * Records a new transfer in the master file and resets the counters. A directory at the
     * destination is always rejected, and an existing file is rejected when overwriting is off.
     */
    private void create() throws Exception {
        File file = new File(this._destFilename);
        if (file.isDirectory()) {
            throw new Exception("Destination is not a file but directory!");
        } else if (!file.exists() || this._overwrite) {
            this._lastModified = this._lastModifiedOnServer;
            StringBuilder sb = new StringBuilder(20);
            sb.append("downloadID=").append(this._downloadID).append("\n");
            sb.append("lastModified=").append(this._lastModified).append("\n");
            sb.append("temp=");
            // On Android Q and later, or for destinations outside the public folder, the temp file
            // goes in private app storage; otherwise it goes in the external cache path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || !this._destFilename.startsWith(Util.getPublicFolder().getPath())) {
                this._destTempFilename = this.DOWNLOAD_DIR + TEMP_RAW_FILENAME;
            } else {
                this._destTempFilename = FileSystem.getExterenalCachePath() + TEMP_RAW_FILENAME;
            }
            Log.w(TAG,"File destination:"+this._destFilename);
            sb.append(this._destTempFilename).append("\n");
            // The three lines are written in the order load reads them.
            FileSystem.createTextFile(this.DOWNLOAD_DIR + TEMP_MASTER_FILENAME, sb.toString());
            this._chunksDownloaded = 0;
            this._downloadedSize = 0;
        } else {
            throw new TargetAlreadyExistException("File overwrite not allowed!");
        }
    }

    /**
     * Removes the temp file named in the master file, then the master file itself; nothing happens
     * if no master file exists.
     */
    private synchronized void delete() throws Exception {
        if (FileSystem.fileExists(this.DOWNLOAD_DIR + TEMP_MASTER_FILENAME)) {
            String[] cfg = load();
            if (FileSystem.fileExists(cfg[2])) {
                FileSystem.deleteFile(this._context, cfg[2], false);
            }
            FileSystem.deleteFile(this._context, this.DOWNLOAD_DIR + TEMP_MASTER_FILENAME, false);
        }
    }

    /**
     * Parses the master file into ID, date and temp path at indexes 0 to 2; only these three of
     * the four entries are filled.
     */
    private String[] load() throws Exception {
        String destFilename = this.DOWNLOAD_DIR + TEMP_MASTER_FILENAME;
        String[] parameters = new String[4];
        FileReader fileReader = null;
        LineNumberReader lineReader = null;
        try {
            fileReader = new FileReader(destFilename);
            lineReader = new LineNumberReader(fileReader);
            String line = lineReader.readLine();
            // If the file has fewer lines, readLine returns null and the prefix check throws
            // NullPointerException, which is wrapped below like the other format errors.
            if (!line.startsWith("downloadID=")) {
                throw new Exception("Last modified date not found!");
            }
            // The value is everything after the first '=', so later '=' characters stay part of
            // it.
            parameters[0] = line.substring(line.indexOf("=") + 1);
            line = lineReader.readLine();
            if (!line.startsWith("lastModified=")) {
                throw new Exception("Last modified date not found!");
            }
            parameters[1] = line.substring(line.indexOf("=") + 1);
            line = lineReader.readLine();
            if (!line.startsWith("temp=")) {
                throw new Exception("Temp filename path not found!");
            }
            parameters[2] = line.substring(line.indexOf("=") + 1);
        } catch (Exception e2) {
            Exception failure = new Exception("Failed to read file transfer master file, reason = " + e2.getMessage());
            if (lineReader != null) {
                lineReader.close();
            }
            if (fileReader != null) {
                fileReader.close();
            }
            throw failure;
        } catch (Throwable th) {
            if (lineReader != null) {
                lineReader.close();
            }
            if (fileReader != null) {
                fileReader.close();
            }
            throw th;
        }
        lineReader.close();
        fileReader.close();
        return parameters;
    }

    /**
     * Raised by downloadNextFileChunk with both dates in the message; startDownload catches it
     * separately so that it starts a new handshake instead of a retry.
     */
    public static class FileChangedOnServerException extends Exception {
        private static final long serialVersionUID = 8763512307864802424L;

        public FileChangedOnServerException(String server, String local) {
            super("File was changed on the server = " + server + ", client has = " + local);
        }
    }
}
