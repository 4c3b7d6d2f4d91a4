/*
 * Shows the privacy policy page in the WebView of the legal layout. It appends the default
 * locale's language tag as a "locale" query parameter and toasts the description of any load
 * error.
 */
package com.norvivel.mdm.android.client.ui.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norvivel.mdm.android.client.R;

import java.util.Locale;

public class BrowserActivity extends Activity {

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal);
        // Any setup failure is swallowed, leaving the screen without a loaded page.
        try {
            this.web = findViewById(R.id.web);

            this.web.setVisibility(View.VISIBLE);
            this.web.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(final WebView web, final int errorCode, final String description, final String url) {
                    Toast.makeText(BrowserActivity.this, description, Toast.LENGTH_SHORT).show();
                }
            });

            // toLanguageTag gives BCP 47 form, so a French-Canada default yields "locale=fr-CA".
            String language = Locale.getDefault().toLanguageTag();
            this.web.loadUrl("https://mdm.example/privacypolicy.html?locale="+language);
            invalidateOptionsMenu();
        }
        catch(Throwable ex){

        }
    }

}
