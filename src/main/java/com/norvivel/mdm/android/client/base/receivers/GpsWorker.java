package com.norvivel.mdm.android.client.base.receivers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.NoSQLObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedList;

/**
 * One location fix (PeriodicScheduler.kickGps, unique work "gps-worker"): MDM_LocationListener
 * waits up to a minute for a fix; the fix is queued in the Locations collection and everything
 * queued is posted to gps.php, and removed once the server accepted it. The time of the fix is
 * kept as LAST_LOCATION_TIME for the periodic GPS check. When the server asked to connect after a
 * location (ConnectOnSuccessfulLocation), a connection is forced.
 */
public class GpsWorker extends Worker {

    private static final String TAG = Constants.TAG_PREFFIX + "GPSW";
    private static final String LOCATIONS = Constants.Collections.Locations.toString();
    private static final Object mutex = new Object();

    public GpsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ApplicationContext.reinit();
        synchronized (mutex) {
            String mode = getInputData().getString("mode");
            AppLog.w(TAG, "===============[BEGIN " + mode + "]===============");
            String location = null;
            try {
                location = new MDM_LocationListener().execute();
            } catch (Throwable t) {
                AppLog.w(TAG, "no location: " + t.getMessage(), t);
            }
            MDMWrapper wrapper = MDMWrapper.getInstance();
            if (location != null) {
                wrapper.sharedStorage.putLong(SharedStorageUID.LAST_LOCATION_TIME, System.currentTimeMillis());
                wrapper.sharedStorage.putString(SharedStorageUID.LAST_LOCATION_COORDINATES, location);
                MDM.DB().push(LOCATIONS, location, 0);
                MDM.DB().setLong(Constants.Keys.Location_Requested.name(), 0);
            }
            int sent = send(mode);
            if (location != null && MDM.DB().getLong(Constants.Keys.ConnectOnSuccessfulLocation.toString(), 0) == 1) {
                MDM.DB().putLong(Constants.Keys.ConnectOnSuccessfulLocation.toString(), 0);
                MDMWrapper.forceConnection(getApplicationContext(), PeriodicScheduler.Source.OnLocationSuccess, false);
            }
            AppLog.w(TAG, "===============[END " + location + ", sent " + sent + "]===============");
            return Result.success(new Data.Builder()
                    .putString("result", location == null ? "noLocation" : location)
                    .putInt("sent", sent).build());
        }
    }

    /**
     * Posts {"mode", "locations": [...]} to gps.php; returns how many queued fixes were accepted.
     */
    private int send(String mode) {
        LinkedList<NoSQLObject> queued = MDM.DB().getAll(LOCATIONS);
        if (queued == null || queued.isEmpty()) {
            return 0;
        }
        try {
            JSONArray locations = new JSONArray();
            for (NoSQLObject o : queued) {
                locations.put(o.getValue());
            }
            JSONObject body = new JSONObject();
            body.put("mode", mode);
            body.put("locations", locations);
            WebServicesHelper.postInternal(WebServicesHelper.getGpsEndPoint(), body.toString());
            for (NoSQLObject o : queued) {
                MDM.DB().removeById(LOCATIONS, o.getId());
            }
            return queued.size();
        } catch (Throwable t) {
            AppLog.w(TAG, "gps.php: " + t.getMessage(), t);
            return 0;
        }
    }
}
