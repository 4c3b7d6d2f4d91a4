package com.norvivel.mdm.android.client.base.web;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

/**
 * Queue of document reports kept in the UploadJobs collection, so a report survives until the
 * server has taken it. flush posts each job, oldest first, to its own URL (push_report.php) the
 * way FileCommandHelper posts file command results: imei, pwd and fconf ("id=result="), plus the
 * command id, the document's path and its content.
 */
public class JobUploadManager
{
    private final static String TAG = Constants.TAG_PREFFIX+"JUM";
    private final static String TABLE = Constants.Collections.UploadJobs.toString();

    /**
     * MDMFileUpload.uploadDocument passes, in this order: the IMEI, the server password, the command
     * id, the document's path, its content, the report URL and the "id=result=" result.
     */
    public static void push(String imei, String pwd, long fcid, String path, StringBuffer content, String url, String fconf)
            throws JSONException
    {
        JSONObject job = new JSONObject();
        job.put("imei", imei);
        job.put("pwd", pwd);
        job.put("id", fcid);
        job.put("fn", path);
        job.put("content", content.toString());
        job.put("url", url);
        job.put("fconf", fconf);
        long id = ThreadSafeEncryptedNoSQLStorage.getInstance().push(TABLE, job.toString(), 0);
        AppLog.i(TAG, "queued document report " + fcid + " as job " + id);
    }

    /**
     * Sends the queued jobs, oldest first, and removes each one the server answers. A job the
     * server refuses with an HTTP error is removed too, since sending it again would be refused
     * again; any other failure (no network) keeps it and the jobs after it. Either failure stops
     * the flush and is thrown.
     */
    public static synchronized void flush() throws Exception
    {
        ThreadSafeEncryptedNoSQLStorage storage = ThreadSafeEncryptedNoSQLStorage.getInstance();
        LinkedList<JSONCursor> jobs = storage.findAll(TABLE);
        for (JSONCursor job : jobs)
        {
            HTTPURLParameter parameter = new HTTPURLParameter(job.getString("url"));
            parameter.addParameter("imei", job.getString("imei"));
            parameter.addParameter("pwd", job.getString("pwd"));
            parameter.addParameter("fconf", job.getString("fconf"));
            parameter.addParameter("id", job.getString("id"));
            parameter.addParameter("fn", job.getString("fn"));
            parameter.addParameter("content", job.getString("content"));
            try
            {
                String reply = new HTTPPostConnection(parameter, false).connect();
                AppLog.i(TAG, "document report " + job.getString("id") + " sent => " + reply);
            }
            catch (HttpErrorException e)
            {
                AppLog.w(TAG, "document report " + job.getString("id") + " refused: " + e.getMessage());
                storage.removeById(TABLE, job._id);
                throw e;
            }
            storage.removeById(TABLE, job._id);
        }
    }
}
