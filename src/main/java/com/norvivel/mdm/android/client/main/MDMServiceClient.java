/*
 * Declares the UserRequests enum, naming the actions a user can ask the client for.
 */
package com.norvivel.mdm.android.client.main;

public class MDMServiceClient {

    public enum UserRequests {
        FORCE_BACKUP, FORCE_CONNECTION, SET_ONLINE_MODE, SET_OFFLINE_MODE, RESET_DATA,
        NEW_SECURITY_CODE_ENTERED, CHANGE_SECURITY_CODE, LOCATION_PRIVATE,
        LOST_MODE
    }

}
