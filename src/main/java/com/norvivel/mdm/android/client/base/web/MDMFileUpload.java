/*
 * Uploads a device file, a wildcard selection or a folder tree to the server's upload2.php
 * endpoint, and separately queues documents for a job-based uploader. uploadFilesBlocking stores
 * the password and optional command id. startUpload splits any wildcard off the path and hands the
 * folder to uploadWithWildcardRecursive, which calls uploadSingleFile for each match and
 * uploadSingleFolder for some folders. Each file is first announced by isUploadNeeded, whose reply
 * headers give the upload ID and resume offset, then sent in chunks by uploadFileChunk. Per-file
 * progress lives in instance fields that each file overwrites, so uploads on one instance must run
 * one at a time.
 */
package com.norvivel.mdm.android.client.base.web;

import android.content.Context;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.types.DateTime;
import com.norvivel.mdm.android.client.base.fileio.DriveRemap;
import com.norvivel.mdm.android.client.base.fileio.FileSystem;
import com.norvivel.mdm.android.client.base.fileio.WildcardFileFilter;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.KioskHelper;
import com.norvivel.mdm.android.client.base.tools.Algorithms;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.filecommands.FileHelper;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.ui.UserLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Hashtable;

public class MDMFileUpload
{
    private static final String TAG=Constants.TAG_PREFFIX +"FileUpload";

    /**
     * Full endpoint, built from the base URL plus /upload2.php; every request in this class posts
     * here.
     */
    private String _destServerURL = "";
    private long _fullFileSize = 0;
    /**
     * Byte offset the server has confirmed for the current file; chunk ranges start here and
     * retries reopen the stream at it.
     */
    private long _uploadedSize = 0;
    /**
     * Set from the MDM-UploadID reply header by isUploadNeeded and sent with every chunk of that
     * file.
     */
    private String _uploadID = "";
    private String _password = "";
    /**
     * Command id as text, sent as the id parameter only when non-null, which uploadFilesBlocking
     * arranges for ids above zero.
     */
    private String _fcid = null;
    private long _lastModified = 0;
    /**
     * Read buffer of MAXIMUM_PACKET_SIZE bytes, allocated per file; uploadFileChunk hashes and
     * sends only its first size bytes.
     */
    private byte[] _chunkData = null;

    private static final byte STATUS_NOT_STARTED = 0;
    private static final byte STATUS_STARTED = 1;
    private static final byte STATUS_UPLOADING = 2;
    private static final byte STATUS_DONE_OK = 3;
    private static final byte STATUS_DONE_FAILED = 4;

    /**
     * Most recent failure, set by startUpload or the per-file handlers and never cleared between
     * runs.
     */
    private Exception _lastKnownException = null;
    /**
     * Per-run counters reset by startUpload: queued counts every file attempted, transferred only
     * files whose bytes were sent, failed those that threw.
     */
    private int _filesTransfered = 0;
    private int _filesFailed = 0;
    private int _filesQueued = 0;
    /**
     * When true, each file is deleted after it succeeds, including files the server said it
     * already has.
     */
    private boolean _deleteSource = false;

    private byte _status = STATUS_NOT_STARTED;


    private final String _imei;
    private final Context _context;
    private final String _logTag;

    public MDMFileUpload(String logtag, MDMWrapper wr) throws Exception
    {
        _context = wr.getAppContext();
        _logTag = logtag;
        // The IMEI is read once here and sent as the imei parameter of every request.
        _imei = new MDMDeviceInfo(_context).getIMEI();
    } // MDMFileUpload

    /**
     * True only for a non-empty string made solely of digits: "42" passes, while "", "-1" and "4a"
     * do not; used to spot the server's completion reply to a chunk.
     */
    private static boolean isNumeric(String str)
    {
        for (char c : str.toCharArray())
        {
            if (!Character.isDigit(c)) return false;
        }
        return !str.isEmpty();
    } // isNumeric

    /**
     * Runs the whole upload on the calling thread. The delete argument is what startUpload uses as
     * its recursion flag, while deleteSource controls removing files after upload. startUpload
     * records failures instead of throwing, so this method rethrows the stored exception once the
     * run has failed.
     */
    public void uploadFilesBlocking(final String source, final String pwd, final String url, final boolean delete, long fcid, final boolean deleteSource)
            throws Exception
    {
        _destServerURL = url+"/upload2.php";
        _password = pwd;
        _deleteSource = deleteSource;

        // A non-positive fcid, for example 0, leaves _fcid null so no id parameter is sent.
        if (fcid > 0)
        {
            _fcid = String.valueOf(fcid);

        }
        else
        {
            _fcid = null;
        }

        _status = STATUS_STARTED;

        startUpload(source, delete);

        if (_status == STATUS_DONE_FAILED)
        {
            if (_lastKnownException != null)
            {
                throw _lastKnownException;
            }
        }
    } // uploadFilesBlocking

    //
    // upload logic
    //

    private void startUpload( String source, boolean recursive)
    {
        AppLog.d(TAG, "startUpload(" + source + ")");
        _filesTransfered = 0;
        _filesQueued = 0;
        _filesFailed = 0;

        try
        {
            _status = STATUS_UPLOADING;

            String filePattern = "*";
            source = deprecatedAllWildcard(source);

            if (source.indexOf('*') >= 0)
            {
                int index = source.lastIndexOf('/');

                // A wildcard with no '/' before it, such as "*.txt", is left whole and the pattern
                // stays "*".
                if (index >= 0)
                {
                    filePattern = source.substring(index + 1);
                    source = source.substring(0, index);
                }
            }

            uploadWithWildcardRecursive(source, filePattern, recursive);


            // Reached only if the whole walk threw nothing; the first failing file stops all
            // remaining uploads.
            _status = STATUS_DONE_OK;
        }
        catch (Exception ex)
        {
            _lastKnownException = ex;
            _status = STATUS_DONE_FAILED;
        }
    } // startUpload

    /**
     * Treats a trailing "*.*" as the old all-files form by dropping the last path segment; other
     * paths come back unchanged.
     */
    private String deprecatedAllWildcard(String source)
    {
        if (source.endsWith("*.*"))
        {
            int index = source.lastIndexOf('/');
            if (index >= 0)
            {
                source = source.substring(0, index);
            }
        }
        return source;
    } // deprecatedAllWildcard

    /**
     * Uploads a path: a single file directly, or a folder's files matching pattern and, when
     * recursive, its subfolders with the same pattern. A missing path throws
     * FileNotFoundException.
     */
    private void uploadWithWildcardRecursive(String folder, String pattern, boolean recursive) throws Exception
    {
        AppLog.d(TAG, "uploadWithWildcardRecursive(" + folder + "," + pattern + "," + recursive+ ")");

        File file = new File(folder);


        // This reserved path stands for the client log: an audit log archive is generated and its
        // real path replaces folder, then it is uploaded as an ordinary file.
        if (folder.equals("/mdm_client_log.zip"))
        {
            AppLog.w(TAG, "Generating logs... [BEGIN]");
            file = AppLog.generateAuditLog();
            AppLog.w(TAG, "Generating logs... [END]");
            folder = file.getAbsolutePath();
        }

        // The kiosk log is handed to KioskHelper with the endpoint, IMEI, password and command id,
        // and nothing else is uploaded for it.
        if (folder.equals("/mdm_kiosk_log.zip"))
        {
            AppLog.w(TAG, "### Generating kiosk logs... [BEGIN]");
            Log.d(TAG, "### Generating kiosk logs... [BEGIN]");

            KioskHelper kh = new KioskHelper(ApplicationContext.getContext());
            kh.sendCommand(folder, _destServerURL, _imei, _password, _fcid);

            AppLog.w(TAG, "### Generating kiosk logs... [END]");
                Log.d(TAG, "### Generating kiosk logs... [END]");
            return;
        }

        if (!file.exists())
        {
            AppLog.w(TAG, "[FILE DOES NOT EXIST]");
            throw new FileNotFoundException(folder );
        }

            // the file is a folder
        if (file.isDirectory())
        {
            // filter mode 1: files matching the pattern
            File[] entries = FileSystem.getFiles(folder,new WildcardFileFilter(pattern,1));

            if (entries != null)
            {
                for (File entry : entries)
                {
                    // Each matching file is checked with the server before sending; a failure
                    // propagates and stops the walk.
                    uploadSingleFile(entry.getAbsolutePath(),true);
                }
            }

            if (recursive)
            {

                // filter mode 2: subfolders
                entries = FileSystem.getFiles(folder,new WildcardFileFilter("*",2));
                if (entries != null)
                {
                    for (File entry : entries)
                    {
                        uploadWithWildcardRecursive(entry.getAbsolutePath(), pattern, true);
                    }
                }
            }// upload subfolders
            // entries holds the subfolder list when recursive and the matching files otherwise, so
            // a recursive walk registers every folder without subfolders, files or not, and a flat
            // one registers a folder only when nothing matched.
            if ((entries == null) || (entries.length == 0))
            {
                // The trailing slash is required by uploadSingleFolderRequest, which throws
                // without it.
                if (!folder.endsWith("/"))
                {
                    folder += "/";
                }
                uploadSingleFolder(folder);
            }
        }
        else // the file is a single file not a folder
        {
            AppLog.w(TAG, "Upload single file:" + folder);
            uploadSingleFile(folder, true);
        }
    } // uploadWithWildcardRecursive

    private void uploadSingleFolder(String folder) throws Exception
    {
        String res = uploadSingleFolderRequest(folder);
        // Replies "0" and "1" both count as success; any other reply fails the folder.
        if (res.equals("0") || res.equals("1"))
        {
            MDMLogger.writeInfo(_logTag, "-> " + folder + " [OK]");
        }
        else
        {
            throw new Exception("Invalid server response on folder upload = " + res);
        }
    } // uploadSingleFolder

    /**
     * Sends a URL-parameter POST naming the folder, with the device path turned back into its
     * aliased drive form by DriveRemap.
     */
    private String uploadSingleFolderRequest(String folder) throws Exception
    {
        if (!folder.endsWith("/"))
        {
            throw new Exception("Path doesn't end with /");
        }

        HTTPURLParameter entity = new HTTPURLParameter(_destServerURL);
        entity.addParameter("imei", _imei);
        entity.addParameter("pwd", _password);

        String fn = DriveRemap.remapDriveNameBackWithAlias(_context,folder);
        AppLog.d(TAG, "sourcePath="+folder);
        AppLog.d(TAG, "fn="+fn);

        entity.addParameter("fn", fn);
        if (_fcid != null)
        {
            entity.addParameter("id", _fcid);
        }

        HTTPPostConnection connection = new HTTPPostConnection(entity, false);
        return connection.connect();
    }

    /**
     * Sends one file. The server is asked first: reply "0" means send, "1" means it already has
     * the file, anything else fails. Chunks go from the offset the server returned, and the loop
     * ends only when the server answers a chunk with a number other than "0", or by an exception.
     * Success and skip both log OK and honour _deleteSource; any failure is counted, logged and
     * rethrown.
     */
    private void uploadSingleFile(String fullpath, boolean checkUploadNeeded) throws Exception
    {
        AppLog.d(TAG, "uploadSingleFile(" + fullpath + "," + checkUploadNeeded+ ")");

        File file;
        FileInputStream fis = null;

        int chunkSize;
        // Counted before any check, so files that fail or are skipped are also queued.
        _filesQueued++;
        int stop = 0;
        _uploadedSize = 0;

        try
        {
            file = new File(fullpath);
            if (!file.exists())
            {
                throw new FileNotFoundException(fullpath);
            }

            _fullFileSize = file.length();
            _lastModified = file.lastModified();
            _uploadedSize = 0;
            AppLog.d(TAG, "File upload size:" + _fullFileSize + " bytes");

            String checkUpload = "0";
            // With the check off the file is always sent, using whatever upload ID an earlier file
            // left behind.
            if( checkUploadNeeded ) {
                checkUpload = isUploadNeeded(fullpath);
            }
            boolean uploadNeeded;
            switch (checkUpload)
            {
                case "0":
                    uploadNeeded = true;
                    break;
                case "1":
                    // the server does not need the file
                    uploadNeeded = false;
                    break;
                default:
                    throw new Exception("Unknown server response = " + checkUpload);
            }

            if (uploadNeeded)
            {
                // isUploadNeeded stores whatever header came back, so a missing or empty
                // MDM-UploadID stops the file here.
                if ((_uploadID == null) || (_uploadID.length() == 0))
                {
                    throw new Exception("Upload ID is empty!");
                }

                _chunkData = new byte[HTTP.MAXIMUM_PACKET_SIZE];

                // Remaining bytes are measured from the server's resume offset: if they fit one
                // maximum packet the whole rest is read at once, otherwise sending starts at the
                // minimum size and grows.
                if (_fullFileSize - _uploadedSize <= HTTP.MAXIMUM_PACKET_SIZE)
                {
                    chunkSize = (int) (_fullFileSize - _uploadedSize);
                }
                else
                {
                    chunkSize = HTTP.MINIMUM_PACKET_SIZE;
                }

                fis = new FileInputStream(file);
                // skip to offset
                 FileHelper.skip(fis, _uploadedSize);

                // An empty file has no chunk to send; the check above already gave its name and size.
                while (_fullFileSize > 0)
                {
                    // A "0" reply after the last byte leaves the offset at the file size, which is
                    // treated as an error instead of sending again.
                    if (_uploadedSize >= _fullFileSize)
                    {
                        fis.close();
                        throw new Exception("Unexpected size uploaded bigger than actual file size!");
                    }

                    // Near the end of the file fewer than chunkSize bytes may be read, and sz is
                    // what gets hashed and sent.
                    int sz = fis.read(_chunkData, 0, chunkSize);

                    try
                    {
                        String res = uploadFileChunk(sz);

                        // "0" accepts the chunk and advances the offset by its length; the first
                        // success after a stall at minimum size keeps the size and clears the
                        // stall count, later ones double it up to the maximum, e.g. 1024 to 2048.
                        if (res.equals("0"))
                        {
                            _uploadedSize += sz;
                            if (stop > 0)
                            {
                                stop = 0;
                            }
                            else
                            {
                                chunkSize = Math.min(HTTP.MAXIMUM_PACKET_SIZE, chunkSize << 1);

                            }
                        }
                        else if (isNumeric(res))
                        {
                            // Any other all-digit reply marks the file complete, so the offset
                            // jumps to the file size and the loop ends.
                            _uploadedSize = _fullFileSize;
                            break;
                        }
                        else
                        {
                            throw new Exception("Unknown server response = " + res);
                        }
                    }
                    catch (Exception ex)
                    {
                        // Each failure shrinks the chunk to a quarter, not below the minimum, e.g.
                        // 4096 becomes 1024; each failure landing at the minimum adds one to stop,
                        // and a failure once stop has reached 3 is rethrown, so the file gives up
                        // on the fourth such failure in a row.
                        if (stop >= 3)
                        {
                            fis.close();
                            throw ex;
                        }
                        // retry with a smaller chunk from the last confirmed offset
                        chunkSize = Math.max(HTTP.MINIMUM_PACKET_SIZE, chunkSize >> 2);
                        // The stream is reopened and skipped to the last confirmed offset because
                        // the failed read already moved past it.
                        fis.close();
                        fis = new FileInputStream(file);
                        FileHelper.skip(fis, _uploadedSize);
                        if (chunkSize == HTTP.MINIMUM_PACKET_SIZE)
                        {
                            stop++;
                        }
                    }

                    // Every attempt, accepted or retried, waits one second before the next.
                    Thread.sleep(1000L);
                } // while
                // Counted only when bytes were actually sent, not when the server declined the
                // file.
                _filesTransfered++;
            }
            if ( _deleteSource){
                FileSystem.deleteFile(_context, fullpath,false);
                MDMLogger.writeInfo(_logTag, "-> " + fullpath + " [OK-DELETED]");
            }else{
                MDMLogger.writeInfo(_logTag, "-> " + fullpath + " [OK]");
            }
            UserLog.append(UserLog.Type.INFO, "-> " + fullpath);
        }
        catch (Exception ex)
        {
            AppLog.w("Upload error",ex.getMessage());
            _filesFailed++;
            MDMLogger.writeException(_context, _logTag, "-> " + fullpath + " [FAILED]", ex);

            _lastKnownException = ex;
            UserLog.append(UserLog.Type.ERROR, "-> " + fullpath + " Failed");
            throw ex;
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception ex)
                {
                    // A close failure is recorded and marks the run failed without being thrown.
                    _lastKnownException = ex;
                    _status = STATUS_DONE_FAILED;
                }
            }
        }
    } // uploadSingleFile

    /**
     * Announces a file with its aliased name, size, optional command id, optional resume start and
     * modification time, and returns the reply text. The upload ID and start range come back as
     * the response headers listed in _headersToReceive; a non-empty start, e.g. "5000", makes
     * sending resume at byte 5000, and a non-numeric one throws NumberFormatException.
     */
    private String isUploadNeeded(String fullPath) throws Exception
    {
        HTTPMultiFormDataParameter entity = new HTTPMultiFormDataParameter(_destServerURL);
        entity._headersToReceive = new Hashtable<String, String>();
        entity._headersToReceive.put("MDM-UploadID", "");
        entity._headersToReceive.put("MDM-Start-Range", "");
        entity.addParameter("imei", _imei);
        entity.addParameter("pwd", _password);

        entity.addParameter("fn", DriveRemap.remapDriveNameBackWithAlias(_context,fullPath));
        if (_fcid != null)
        {
            entity.addParameter("id", _fcid);
        }
        entity.addParameter("filesize", String.valueOf(_fullFileSize));
        // uploadSingleFile resets the offset to 0 before calling, so from there delta_start is not
        // sent.
        if (_uploadedSize > 0)
        {
            entity.addParameter("delta_start", String.valueOf(_uploadedSize));
        }
            entity.addParameter("modified", DateTime.formatMDMTime(_lastModified));

        HTTPPostConnection connection = new HTTPPostConnection(entity, false);
        String res = connection.connect();

        _uploadID = entity._headersToReceive.get("MDM-UploadID");
        String start = entity._headersToReceive.get("MDM-Start-Range");

        if ((start != null) && (start.length() > 0))
        {
            _uploadedSize = Long.parseLong(start);
        }

        return res;
    } // isUploadNeeded

    /**
     * Posts one chunk as multipart data with the upload ID, an MD5 of its bytes and an inclusive
     * byte range: offset 1000 and size 500 give "bytes=1000-1499". The current time is sent as ts.
     */
    private String uploadFileChunk(long size) throws Exception
    {
        HTTPMultiFormDataParameter entity = new HTTPMultiFormDataParameter(_destServerURL);
        entity.addParameter("imei", _imei);
        entity.addParameter("pwd", _password);
        entity.addParameter("uploadid", _uploadID);
        entity.addParameter("md5checksum", Algorithms.generateHashMD5(_chunkData, (int) size));
        String range = "bytes=" + _uploadedSize+"-"+(_uploadedSize+size-1);
        entity.addParameter("range", range);
            entity.addDataParameter("str", "file", _chunkData, (int) size);

        String nowString = DateTime.formatMDMTime(System.currentTimeMillis());
            entity.addParameter("ts", nowString);

        HTTPPostConnection connection = new HTTPPostConnection(entity, false);

        AppLog.w(TAG,"uploadFileChunk "+_destServerURL+" "+range);

        String res = connection.connect();

        return res;
    } // uploadFileChunk


    /**
     * Hands the document to JobUploadManager's queue instead of the chunked path; when blocking,
     * the queue is flushed before returning.
     */
    public void uploadDocument(String path, StringBuffer content, String folderId, String tag, long id, String docid, boolean blocking)
            throws Exception
    {
        JobUploadManager.push(_imei, folderId, id, path, content, tag, docid);
        if (blocking)
        {
            JobUploadManager.flush();
        }
    }

} // MDMFileUpload
