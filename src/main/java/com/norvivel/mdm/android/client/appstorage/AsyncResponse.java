/*
 * Callback through which the XML loader hands over grouped categories and its processed
 * application count.
 */
package com.norvivel.mdm.android.client.appstorage;

import com.norvivel.mdm.android.client.appstorage.entity.AppCategory;

import java.util.ArrayList;

public interface AsyncResponse {
    void processFinish(ArrayList<AppCategory> apps,
                       long                   loadedApps);


}
