package jp.obtarel.shellappclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.Ralnevan;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.obtarel.shellappclient.local.Config;
import jp.obtarel.shellappclient.local.NativeSDKWrapper;

@SuppressLint("SetJavaScriptEnabled")
public class RalnevanWebView extends WebView {
    public static final String TAG = RalnevanWebView.class.getSimpleName();

    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";

    /**
     * Cookie name under which setCookie stores the signed value, for both the endpoint URL and the
     * gadget server domain.
     */
    private static final String SHELLAPP_COOKIE_KEY = "x-ralnevan-shellapp";
    /**
     * Dialog of the page now loading. onPageStarted replaces it and dismissLoadingDialog clears
     * it, so at most one is tracked at a time.
     */
    private SACProgressDialog loadingDialog;

    /**
     * Granted in full each time a database exceeds its quota, whatever size was requested.
     */
    private static final long MAX_QUOTA = 100 * 1024 * 1024;    // 100MB

    /**
     * Source of the per-cookie nonce.
     */
    private Random mRand;
    private WebViewBridgePolicy mPolicy = null;
    private String lastUrlOnLoad = "";
    /**
     * Host allow-list. While it is null, handleExternalDomainUrl reports every URL as handled, so
     * link navigation is blocked and loadUrl loads only javascript: URLs.
     */
    private ArrayList<String> domainList = null;
    /**
     * handler and preventerRunnable are static, so every instance of this view shares one timer
     * and one pending reset.
     */
    private static Handler handler = new Handler();
    private static Runnable preventerRunnable = null;
    private static int PREVENTER_INTERVAL = 1000; //ミリ秒
    private Activity mActivity;


    private class Preventer implements Runnable {
        //最後のshellapp://読み込みから一定時間後に重複チェックをリセットする
        @Override
        public void run() {
            lastUrlOnLoad = "";
            preventerRunnable = null;
            Log.v("Preventer","Preventer End");
        }
        
    }
    /**
     * init takes the activity only as a Context, so it can run before mActivity is set; the
     * callbacks it registers read mActivity only when they fire.
     */
    public RalnevanWebView(Activity activity) {
        super(activity);
        init(activity);
        mActivity = activity;
    }

    public RalnevanWebView(Activity activity, AttributeSet attrs) {
        super(activity, attrs);
        init(activity);
        mActivity = activity;
    }

    public RalnevanWebView(Activity activity, AttributeSet attrs, int defStyle) {
        super(activity, attrs, defStyle);
        init(activity);
        mActivity = activity;
    }
    
    /**
     * SACDialogController ignores a null or hidden dialog, so this can be called whether or not a
     * dialog is up.
     */
    public void dismissLoadingDialog () {
        SACDialogController.getInstance().dismissDialog(loadingDialog);
        loadingDialog = null;
    }

    private void init(Context context) {
        this.mRand = new SecureRandom();
        // Created before setCookie first uses CookieManager.
        CookieSyncManager.createInstance(context);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                Log.i("RalnevanWebView", "onExceededDatabaseQuota: url="+url+", databaseIdentifier="+databaseIdentifier+", currentQuota="+currentQuota
                        +", estimatedSize="+estimatedSize+",totalUsedQuota="+totalUsedQuota);
                quotaUpdater.updateQuota(MAX_QUOTA);
            }
        });
        
        getSettings().setJavaScriptEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        // Databases are kept in the app's private "database" directory, obtained through the
        // application context.
        String databasePath = context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        getSettings().setDatabasePath(databasePath);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollbarOverlay(true);
        setVerticalScrollbarOverlay(true);
        
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v(TAG, "shouldOverrideUrlLoading " + url);
                Uri uri = Uri.parse(url);
                if(uri.getScheme().equalsIgnoreCase("file")) {
                    setViewBlank(view);
                    return true;
                }
                // The signed cookie is refreshed with a new timestamp and nonce before the policy
                // or allow-list decides, so a navigation that goes ahead carries it.
                setCookie();
                if (mPolicy != null) {
                    if (mPolicy.handleUrl(getContext(), view, url)) {
                        return true;
                    }
                }
                // Returns false only for a host on the allow-list.
                return handleExternalDomainUrl(url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                
                Log.v(TAG, "onLoadResource " + url);
                if(url.startsWith("shellapp://")){
                    if(preventerRunnable == null){
                        preventerRunnable = new Preventer();
                    }else{
                        handler.removeCallbacks(preventerRunnable);
                    }
                    handler.postDelayed(preventerRunnable,PREVENTER_INTERVAL);
                
                    if(!lastUrlOnLoad.equals(url)){
                        Uri uri = Uri.parse(url);
                        if(uri.getScheme().equalsIgnoreCase("file")) {
                            setViewBlank(view);
                        }else{
                            if (mPolicy != null) {
                                mPolicy.handleUrl(getContext(), view, url);
                            }
                            // Sub-resources are never blocked here; off-list hosts only produce
                            // the debug warning.
                            warnExternalDomainUrl(url);
                        }
                    }
                    //全く同じURLが連続で次々endPointにきた時の対策（shellapp://の時だけで良い）
                    lastUrlOnLoad = url;
                }else{
                    //shellapp://以外は即座に判断する
                    Uri uri = Uri.parse(url);
                    if(uri.getScheme().equalsIgnoreCase("file")) {
                        setViewBlank(view);
                    }else{
                        if (mPolicy != null) {
                            mPolicy.handleUrl(getContext(), view, url);
                        }
                        warnExternalDomainUrl(url);
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v(TAG, "onPageStarted " + url);
                
                // Dismisses any dialog left from an earlier page before creating a new one.
                dismissLoadingDialog();
                loadingDialog = new SACProgressDialog(getContext());
                SACDialogController.getInstance().showDialog(loadingDialog, mActivity);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG, "onPageFinished " + url);
                // The preset script goes through this class's loadUrl override, so unless it
                // starts with javascript: it is checked by the policy and allow-list like any
                // other URL.
                if (mPolicy != null && !TextUtils.isEmpty(mPolicy.getPresetJS())) {
                    view.loadUrl(mPolicy.getPresetJS());
                }
                if (mPolicy != null) {
                    mPolicy.deleteRemoteNotificationPayload();
                }
                dismissLoadingDialog();
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.v(TAG, "onReceivedError " + failingUrl);
                Uri uri = Uri.parse(failingUrl);
                // A failed file: load is also replaced by the warning page.
                if(uri.getScheme().equalsIgnoreCase("file")) {
                    setViewBlank(view);
                }
                if (mPolicy != null) {
                    mPolicy.deleteRemoteNotificationPayload();
                }
                dismissLoadingDialog();
            }

            @Override
            public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                Context context = getContext();
                // The dialog texts are looked up by resource name at runtime, so those string
                // resources must exist in the app package.
                builder.setTitle(context.getString(context.getResources().getIdentifier("resubmission_warning_title", "string", context.getPackageName())))
                .setMessage(context.getString(context.getResources().getIdentifier("resubmission_warning_message", "string", context.getPackageName())))
                .setPositiveButton(context.getString(context.getResources().getIdentifier("submit", "string", context.getPackageName())), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The form is resent only when the user confirms; cancel or dismiss tells
                        // the WebView not to resend.
                        resend.sendToTarget();
                    }
                })
                .setNegativeButton(context.getString(context.getResources().getIdentifier("cancel", "string", context.getPackageName())), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dontResend.sendToTarget();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dontResend.sendToTarget();
                    }
                })
                .create().show();
            }
        });
    }
    
    @Override
    public void loadUrl(String url) {
        // javascript: URLs, matched in any letter case, skip the policy and allow-list and always
        // reach the WebView.
        if (!url.toLowerCase().startsWith("javascript:")) {
            if (mPolicy != null) {
                if (mPolicy.handleUrl(getContext(), null, url)) {
                    return;
                }
            }
            if (handleExternalDomainUrl(url)) {
                return;
            }
        }
        // The cookie is re-signed before each load that goes ahead.
        setCookie();
        super.loadUrl(url);
    }

    public void setWebViewBridgePolicy(WebViewBridgePolicy policy) {
        mPolicy = policy;
    }

    /**
     * The signed string is appId:ts:nonce:secret:marketCode. The value sent is
     * ts:nonce:signature:appId:marketCode, which holds every signed field except the secret. The
     * same value is set on two origins.
     */
    private void setCookie() {
        CookieManager cm = CookieManager.getInstance();

        long ts = System.currentTimeMillis();
        // A fresh random nonce makes two cookies built in the same millisecond differ.
        long nonce = mRand.nextLong();

        String appId = Config.getInstance().getAppId();
        String marketCode = NativeSDKWrapper.getInstance().getMarketCode();
        String cookie_secret = Config.getInstance().getCookieSecret();
        String cookie_source = appId + ":" + ts + ":" + nonce + ":" + cookie_secret + ":" + marketCode;
        String signature = hash(cookie_source);
        cookie_source = ts + ":" + nonce + ":" + signature + ":" + appId + ":" + marketCode;

        cm.setCookie(Config.getInstance().getEndpointURL(), SHELLAPP_COOKIE_KEY + "=" + cookie_source);
        cm.setCookie(Config.getInstance().getSameOriginDomainForGadgetServer(), SHELLAPP_COOKIE_KEY + "=" + cookie_source);
    }

    /**
     * HMAC-SHA1 of the text, keyed by the cookie secret's bytes in the default charset, returned
     * as Base64 with no line breaks. It returns null if any step throws.
     */
    private String hash(String text) {
        String ret = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            byte[] seed = null;
            if (Config.getInstance().getCookieSecret() != null) {
                seed = Config.getInstance().getCookieSecret().getBytes();
            }
            SecretKeySpec sks = new SecretKeySpec(seed, "HmacSHA1");
            mac.init(sks);
            byte[] shaBytes = mac.doFinal(text.getBytes());
            ret = new String(Base64.encode(shaBytes, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * true turns on built-in zoom and overview mode, then writes false into the settings object's
     * private mBuiltInZoomControls field by reflection. If that field cannot be found or set,
     * built-in zoom is turned off through the public setter instead. false changes nothing.
     */
    public void setScalesToFit(boolean scalesToFit) {
        if (scalesToFit) {
            WebSettings settings = getSettings();
            settings.setBuiltInZoomControls(true);
            settings.setLoadWithOverviewMode(true);
            try {
                Field zoomControlsField = settings.getClass().getDeclaredField("mBuiltInZoomControls");
                zoomControlsField.setAccessible(true);
                zoomControlsField.set(settings, false);
            } catch (Exception e) {
                settings.setBuiltInZoomControls(false);
            }
        }
    }

    // 許可されていないスキームの場合は、タイトルと警告をページとして表示する
    private void setViewBlank(WebView view) {
        // The page is built from two string resources joined by <BR/>, with about:blank as its
        // base URL.
        view.loadDataWithBaseURL(
                "about:blank",
                mActivity.getString(getResources().getIdentifier("illegal_dialog_title", "string", mActivity.getPackageName()))
                    +"<BR/>"+mActivity.getString(getResources().getIdentifier("illegal_dialog_message", "string", mActivity.getPackageName())),
                "text/html",
                "UTF-8",
                null);
    }

    @Override
    public void addView(View child, int index) {
        // A child of this exact class name is told not to draw its surface on top of the window;
        // every other child is added unchanged.
        if(child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface"))
        {
            ((SurfaceView)child).setZOrderOnTop(false);
        }
        super.addView(child, index);
    }

    /**
     * True means the caller must not load the URL itself. That is the result with no domain list,
     * with a URL that has no host, or with a host outside the list. In that last case http and
     * https URLs go to an external browser and other schemes are dropped. Only listed hosts return
     * false.
     */
    private boolean handleExternalDomainUrl(String url) {
        boolean handled = true;
        if (domainList == null) {
            return handled;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return handled;
        }
        if (domainListContainsHost(host)) {
            // OK no problem
            handled = false;
        } else if (url.toLowerCase().startsWith(HTTP_PREFIX) || url.toLowerCase().startsWith(HTTPS_PREFIX)) {
            /*
             * ドメインホワイトリストに無いドメインなので外部ブラウザで開きます。
             */
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK starts the browser in a task of its own.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
        }
        return handled;
    }

    /**
     * ドメインホワイトリストに無いドメインのサブリソースが読み込まれた場合に、
     * デバッグ用の警告を出す。
     */
    private void warnExternalDomainUrl(final String url) {
        // Uses the same null rules as handleExternalDomainUrl, but only warns and never stops a
        // load.
        if (domainList == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return;
        }
        if (!domainListContainsHost(host)) {
            if (url.toLowerCase().startsWith(HTTP_PREFIX) || url.toLowerCase().startsWith(HTTPS_PREFIX)) {
                // Warnings appear only in server modes other than PRODUCTION and SANDBOX.
                final Ralnevan.ServerMode serverMode = Config.getInstance().getServerMode();
                // プロダクションサーバ/サンドボックスサーバ接続中は警告を出さない
                if (serverMode != Ralnevan.ServerMode.PRODUCTION && serverMode != Ralnevan.ServerMode.SANDBOX) {
                    String message = "Requested subresource " + url
                            + "\nShellAppClient Android <= 1.0.5 launches browser for external domain subresource. See SHELLAPP-143.";
                    Log.w(TAG, message);
                    // weinreの場合だけ警告ポップアップを抑止する
                    if (!"weinre.debughost.example".equalsIgnoreCase(host)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle("Debug Warning");
                        builder.setMessage(message);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setPositiveButton("OK", null);
                        // Goes through SACDialogController, so nothing is shown over a finishing
                        // activity.
                        SACDialogController.getInstance().showDialog(builder.create(), mActivity);
                    }
                }
            }
        }
    }

    /**
     * An entry with a leading dot matches by suffix only: ".b.c" matches "a.b.c" but not "b.c".
     * Other entries match exactly or as a parent domain: "b.c" matches "b.c" and "a.b.c" but not
     * "ab.c". Comparison is case-sensitive.
     */
    private boolean domainListContainsHost(String host) {
        assert host != null;
        assert domainList != null;
        // Loops over an array copy of the list.
        String[] domainListArray = this.domainList.toArray(new String[] {});
        for (String domain : domainListArray) {
            if (domain.startsWith(".")) {
                if (host.endsWith(domain)) {
                    return true;
                }
            } else {
                if (host.equals(domain)) {
                    return true;
                }
                String dotDomain = "." + domain;
                if (host.endsWith(dotDomain)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The list is stored by reference, so later changes by the caller apply to the next check;
     * passing null turns all non-javascript loads off again.
     */
    public void setDomainList(ArrayList<String> list) {
        this.domainList = list;
    }
}
