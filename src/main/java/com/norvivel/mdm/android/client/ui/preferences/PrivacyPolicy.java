/*
 * Holds the address of the app's privacy policy page as a constant.
 */
package com.norvivel.mdm.android.client.ui.preferences;

public class PrivacyPolicy {
    public static final String URL = "https://policy.example/privacypolicy.html";
}
