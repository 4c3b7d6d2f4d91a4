/*
 * Checked exception whose message always states that the MDM device admin is not activated.
 */
package com.norvivel.mdm.android.client.base.exceptions.security;

public class MDMDeviceAdminNotActive extends Exception {

	private static final long serialVersionUID = 7582890238959911916L;

	public MDMDeviceAdminNotActive() {
        super("MDM Device Admin not activated");
    }
}
