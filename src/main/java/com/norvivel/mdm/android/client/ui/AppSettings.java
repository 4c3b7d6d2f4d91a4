/*
 * Holds the EnrollmentActivity given at construction and returns it unchanged; the reference
 * cannot be replaced afterwards.
 */
package com.norvivel.mdm.android.client.ui;

public class AppSettings {

    private final EnrollmentActivity enrollmentActivity;

    public AppSettings(EnrollmentActivity enrollmentActivity) {

        this.enrollmentActivity = enrollmentActivity;
    }

    public EnrollmentActivity getEnrollmentActivity(){
        return this.enrollmentActivity;
    }

}
