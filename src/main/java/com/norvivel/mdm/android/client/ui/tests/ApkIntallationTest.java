/*
 * Builds a fixed payload with a single promptInstall action, passes it to AFWPayload with the
 * calling activity, executes it and then shows an OK toast on the UI thread. Any failure during
 * execution is rethrown as an unchecked exception.
 */
package com.norvivel.mdm.android.client.ui.tests;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWPayload;
import com.norvivel.mdm.android.client.ui.AppToast;
import com.norvivel.mdm.android.client.ui.DefaultActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkIntallationTest {

    /**
     * The declared JSONException comes from parsing the literal below, which happens before
     * anything executes.
     */
    public static void TT_run(DefaultActivity activity) throws JSONException {
        // The literal holds a name and a content object whose actions array has one entry with
        // ref, package, function and parameters, namely a download url, a package name, an
        // automatic-install flag and a title.
        AFWPayload instance = new AFWPayload(ApplicationContext.getContext(), new JSONObject("{\n" +
                "\t\"name\": \"afw\",\n" +
                "\t\"content\":  {\n" +
                "\t\t\"actions\": [\n" +
                "\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"ref\": \"AFW1\",\n" +
                "\t\t\t\t\"package\": \"afw.basic.functions\",\n" +
                "\t\t\t\t\"function\": \"promptInstall\",\n" +
                "\t\t\t\t\"parameters\": {\n" +
                "\t\t\t\t\t\"url\": \"https://downloads.example/com.microsoft.office.outlook.apk\",\n" +
                "\t\t\t\t\t\"packageName\": \"com.microsoft.office.outlook\",\n" +
                "\t\t\t\t\t\"installAutomatically\": true,\n" +
                "\t\t\t\t\t\"appTitle\": \"Outlook\"\n" +
                "\t\t\t\t}\n" +
                "\t\t\t}\n" +
                "\t\t]\n" +
                "\t}\n" +
                "}\n"), MDMWrapper.getInstance());
        // Name and calling activity are both set before execute is called.
        instance.setName("afw");
        instance.setCallingActivity(activity);
        try {
            instance.execute();

            // The toast is posted through runOnUiThread, so this method may run off the main
            // thread. It is reached only when execute returns without throwing.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AppToast.makeText(14, activity, "OK");
                }
            });

        } catch (Exception e) {
            // Wrapping in RuntimeException means callers see no checked exception other than the
            // JSONException.
            throw new RuntimeException(e);
        }

    }

}
