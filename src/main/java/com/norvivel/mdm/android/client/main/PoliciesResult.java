package com.norvivel.mdm.android.client.main;

import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONArray;

/**
 * Collects policy actions and saves them in the storage under
 * "policy_actions" for later access.
 */
public class PoliciesResult {
	public final JSONArray actions = new JSONArray();

	PoliciesResult() {
	}
	public void store(ThreadSafeEncryptedNoSQLStorage pane) {
		// An empty action list stores null rather than an empty array.
		pane.upsert("policy_actions",  actions.length() == 0 ? null: JSONCursor.fromArray(actions));
	}
}
