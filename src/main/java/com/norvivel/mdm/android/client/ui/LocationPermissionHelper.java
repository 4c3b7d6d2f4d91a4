/*
 * Requests background location permission for the policies screen and clears the
 * LocationPermissions policy flag when it is already granted or the user cancels. If the system
 * advises showing a rationale, an alert offers to open this app's details page in settings.
 * Otherwise it asks for the permission directly. Both the settings screen and the direct request
 * use request code 109.
 */
package com.norvivel.mdm.android.client.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

public class LocationPermissionHelper {

    public static void request( PoliciesActivity context ) {

        if ( ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // already granted
            PolicyHelper.setPolicy( Constants.PolicyType.LocationPermissions, false );

        } else {
            // True after an earlier denial without "don't ask again", so the user is told why
            // before being sent to settings.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString( R.string.message_error))
                        .setMessage(context.getString( R.string.policy_enable_gps_app ))

                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setNegativeButton(context.getString( R.string.button_cancel ), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel clears the flag just as a grant does, so this request is
                                // not repeated.
                                PolicyHelper.setPolicy( Constants.PolicyType.LocationPermissions, false );

                            }
                        })
                        .setPositiveButton(context.getString( R.string.button_ok ), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing OK leaves the policy flag set; only the settings screen
                                // follows.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                                // Opens the app's details page, where its permissions can be
                                // granted, using the same code 109 as the permission
                                // request.
                                context.startActivityForResult(intent, 109 );
                            }
                        })

                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                // You can directly ask for the permission.
                context.requestPermissions( getPermissions(), 109);
            }
        }
    }

    /**
     * Lists only background location; foreground location is not requested here.
     */
    private static String[] getPermissions() {
        return new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    }
}
