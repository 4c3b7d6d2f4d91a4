/*
 * Persists a bookmarks-update request for the secure file container by upserting its JSON
 * parameters into the local database, then reports success or failure as a status object. Callers
 * construct it with the parameters, call execute, and only afterwards read getResults.
 */
package com.norvivel.mdm.android.client.thirdparty.norvivel;

import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureFileContainerBookmarksUpdate {

	private static final String TAG = "SFC-B-UPDT";
	private final JSONObject params;
	private JSONObject results = new JSONObject();

	public SecureFileContainerBookmarksUpdate(JSONObject p) {
		this.params = p;
	}

	public final void execute() {

		// Reset on each run so that keys from an earlier call never mix with this one.
		results = new JSONObject();
		try {
			if (MDMWrapper.VERBOSE) {
				AppLog.d(TAG, "Storing sfc bookmarks update:"
						+ params.toString());
			}

			MDMWrapper.getInstance().getDB()
					.upsert("standalone_sfc_bookmarks_update", new JSONCursor(params.toString()));
			results.put("status", "success");
		} catch (final Exception ex) {
			MDMWrapper.traceException(ex);
			try {
				results.put("status", "error");
				results.put("message", ex.toString());
			} catch (final JSONException ej) {
			}
		}
	}

	public final JSONObject getResults() {
		return results;
	}

}
