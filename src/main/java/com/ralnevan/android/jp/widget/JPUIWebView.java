/*
 * Web view preset for full-size SDK pages, with JavaScript and database storage on and scroll bars
 * hidden. Its chrome client answers file-chooser requests by starting an image picker through
 * RalnevanProxyActivity. It then hands the picked Uri back to the page's callback.
 */
package com.ralnevan.android.jp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralnevan.android.activity.RalnevanProxyActivity;

public class JPUIWebView extends WebView {

    /**
     * The LayoutParams used to make this JPUIWebView fill a FrameLayout.
     */
    public static final FrameLayout.LayoutParams fullSizeLayoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    
    
    public JPUIWebView(Context context) {
        super(context);
        
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.getSettings().setJavaScriptEnabled(true);
        this.setWebChromeClient(new JPUIWebChromeClient());
        // These params fit a FrameLayout parent, and the view fills it in both directions.
        this.setLayoutParams(fullSizeLayoutParams);
        this.getSettings().setDatabaseEnabled(true);
    }

    public static class JPUIWebChromeClient extends WebChromeClient {
        public static final int defaultCode = 0;
        /**
         * Holds only the latest pending callback, and a new chooser request overwrites it.
         */
        public ValueCallback<Uri> uploadCallback;

        public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
            uploadCallback = callback;
            // acceptType and capture are not consulted, so the picker always asks for any image
            // type.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            RalnevanProxyActivity.startActivityForResultViaProxy(null, intent, RalnevanProxyActivity.REQUEST_CODE_FILE_UPLOADING, new RalnevanProxyActivity.ActivityResultCallback() {

                public void onLaunch(RalnevanProxyActivity activity) {}

                public void onResult(RalnevanProxyActivity activity, int requestCode, int resultCode, Intent data) {
                    if (uploadCallback != null) {
                        // The Uri is passed only for RESULT_OK with data, and a cancelled pick
                        // gives null. Clearing the field afterwards answers each request at most
                        // once.
                        uploadCallback.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
                        uploadCallback = null;
                    }
                }
            });
        }
        
        /**
         * The shorter overloads fill the missing arguments with "" and defer to the three-argument
         * form.
         */
        public void openFileChooser(ValueCallback<Uri> callback, String acceptType) {
            this.openFileChooser(callback, acceptType, "");
        }
        
        public void openFileChooser(ValueCallback<Uri> callback) {
            this.openFileChooser(callback, "", "");
        }
    }
}
