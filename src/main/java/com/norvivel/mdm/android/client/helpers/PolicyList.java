package com.norvivel.mdm.android.client.helpers;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.security.NoSQLObject;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gathers stored policy items into one flat "list". Each item is tagged with an "_id" of the form
 * collection@id, and remove() accepts the same form.
 */
public class PolicyList {
    /**
     * A failure in the Notifications, ApplicationVerifier or user-command stage drops that stage
     * and the later ones, but keeps the policy actions already added. Any other failure returns an
     * object without "list".
     */
    public static JSONObject generate() {
        JSONObject policies = new JSONObject();

        try {
            JSONArray array = new JSONArray();
            // policy actions
            {
                JSONCursor actions = MDM.DB().find("policy_actions");
                if (actions != null) {
                    JSONArray value = actions.optJSONArray("value");
                    if (value != null) {
                        for (int i = 0; i < value.length(); i++) {
                            JSONObject action = value.optJSONObject(i);
                            if (action != null) {
                                // Ids here are 1-based positions, e.g. the third action becomes
                                // "policy_actions@3". They stay valid only until the array
                                // changes, because removing one shifts the rest.
                                String id = "policy_actions" + "@" + (i + 1);
                                action.put("_id", id);
                                array.put(action);
                            }
                        }
                    }
                }
            }

            // Notifications
            try {
                LinkedList<NoSQLObject> notifications = MDM.DB().getAll("Notifications");
                if (notifications != null) {
                    for (NoSQLObject o : notifications) {
                        JSONObject obj = new JSONObject(o.getValue());
                        obj.put("_id", "Notifications" + "@" + o.getId());
                        array.put(obj);
                    }
                }
                // ApplicationVerifier
                String AV = Constants.Collections.ApplicationVerifier.toString();
                LinkedList<NoSQLObject> appVerifications = MDM.DB().getAll(AV);
                if (appVerifications != null) {
                    for (NoSQLObject o : appVerifications) {
                        JSONObject obj = new JSONObject(o.getValue());
                        obj.put("_id", AV + "@" + o.getId());
                        array.put(obj);
                    }
                }
                // User Commands
                String UC = Constants.Collections.PolicyUserCommandsList.toString();
                LinkedList<NoSQLObject> userCommands = MDM.DB().getAll(UC);
                if (userCommands != null) {
                    for (NoSQLObject o : userCommands) {
                        JSONObject obj = new JSONObject(o.getValue());
                        obj.put("_id", UC + "@" + o.getId());
                        array.put(obj);
                    }
                }
            } catch (Exception e) {
            }
            policies.put("list", array);
        } catch (Throwable t) {
        }

        return policies;
    }

    /**
     * Deletes the first item whose id matches targetId, ignoring case. It checks policy_actions,
     * then Notifications, ApplicationVerifier and user commands. Returns false when nothing
     * matches or a failure occurs.
     */
    public static boolean remove(String targetId) {
        try {
            {
                JSONCursor actions = MDM.DB().find("policy_actions");
                if (actions != null) {
                    JSONArray value = actions.optJSONArray("value");
                    if (value != null) {
                        for (int i = 0; i < value.length(); i++) {
                            JSONObject action = value.optJSONObject(i);
                            if (action != null) {
                                // The id must be built exactly as in generate() so that ids handed
                                // out there still match here.
                                String id = "policy_actions" + "@" + (i + 1);
                                if (id.equalsIgnoreCase(targetId)) {
                                    actions.getJSONArray("value").remove(i);
                                    // Stores null instead of the array when the cursor reports a
                                    // length of zero.
                                    MDM.DB().upsert(
                                            "policy_actions",
                                            actions.length() == 0 ? null : JSONCursor.fromArray(value));
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            // Notifications
            try {
                LinkedList<NoSQLObject> notifications = MDM.DB()
                        .getAll("Notifications");
                if (notifications != null) {
                    for (NoSQLObject o : notifications) {
                        String id = "Notifications" + "@" + o.getId();
                        if (id.equalsIgnoreCase(targetId)) {
                            MDM.DB().removeById("Notifications", o.getId());
                            return true;
                        }
                    }
                }
                // ApplicationVerifier
                String AV = Constants.Collections.ApplicationVerifier.toString();
                LinkedList<NoSQLObject> appVerifications = MDM.DB().getAll(AV);
                if (appVerifications != null) {
                    for (NoSQLObject o : appVerifications) {
                        String id = AV + "@" + o.getId();
                        if (id.equalsIgnoreCase(targetId)) {
                            MDM.DB().removeById(AV, o.getId());
                            return true;
                        }
                    }
                }
                // User Commands
                String UC = Constants.Collections.PolicyUserCommandsList.toString();
                LinkedList<NoSQLObject> userCommands = MDM.DB().getAll(UC);
                if (userCommands != null) {
                    for (NoSQLObject o : userCommands) {
                        String tid = UC + "@" + o.getId();
                        if (tid.equalsIgnoreCase(targetId)) {
                            MDM.DB().removeById(UC, o.getId());
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
            }
        } catch (Throwable t) {
        }
        return false;
    }
}
