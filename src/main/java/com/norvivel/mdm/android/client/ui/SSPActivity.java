/*
 * Shows the page at the endpoint returned by WebServicesHelper inside a JavaScript-enabled
 * WebView, with a progress bar that tracks link navigation. MyWebClient keeps every followed link
 * inside the same WebView, showing the bar when a link is followed and hiding it when any page
 * finishes.
 */
package com.norvivel.mdm.android.client.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;

public class SSPActivity extends BaseActivity {

    public static final String TAG = Constants.TAG_PREFFIX + "SSPA";
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ssp);

        WebView webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // If fetching the endpoint or setting up the WebView throws, only a warning is logged and
        // the WebView stays blank.
        try {
            String url = WebServicesHelper.getSPSServiceEndPoint();
            webView.setWebViewClient(new MyWebClient());
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.loadUrl(url);
        } catch (Exception e) {
            AppLog.w(TAG, e.getMessage(), e);
        }
    }

    private class MyWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            progressBar.setVisibility(View.VISIBLE);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }
    }
}
