package com.ralnevan.android.activity;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.utils.Logger;

/**
 * Keeps http and https pages in SLAppToAppActivity's web view and hands any other address, the
 * calling app's return address, back to that app through RalnevanProxyActivity.
 */
public class AppToAppWebViewClient extends WebViewClient {
    private final Activity activity;

    public AppToAppWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        Logger.debug("AppToAppWebViewClient", "returning to " + url);
        RalnevanProxyActivity.out(url, activity);
        activity.finish();
        return true;
    }
}
