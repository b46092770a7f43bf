/*
 * Opens a page of the SDK's server, taken from the launching intent's data address, in a
 * full-screen web view placed in a vertical, centred layout. The address is checked against the
 * configured server base before any view is built, and the screen closes at once if the check
 * fails. The page loads hidden while a spinner is shown below it.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

public class SLAppToAppActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParam);
        layout.setGravity(Gravity.CENTER);
        setContentView(layout);

        String dataString = getIntent().getDataString();
        String loadUrl = dataString.replace("mobagesso-jp-APP_ID://url=", "");
        // Only pages of the SDK's server are loaded; another address closes this screen.
        try {
            if (!loadUrl.startsWith(ServerConfig.getInstance().baseUrl + "/")) {
                throw new SDKException("not a page of the SDK's server: " + loadUrl);
            }
        } catch (SDKException e) {
            Logger.error("SLAppToAppActivity", "cannot load: " + e.getMessage());
            finish();
            return;
        }

        WebView webView = new WebView(this);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new AppToAppWebViewClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // The page starts hidden, and this method never makes it visible.
        webView.setVisibility(View.INVISIBLE);
        layout.addView(webView);

        webView.loadUrl(loadUrl);


        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        pb.setVisibility(View.VISIBLE);
        pb.setMax(100);
        pb.setProgress(81);
        layout.addView(pb);
    }
}
