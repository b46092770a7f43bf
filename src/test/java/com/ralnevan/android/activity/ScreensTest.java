package com.ralnevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private PlatformServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        server = PlatformServer.start();
        game = Sdk.start(server, "device-aki");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The proxy that the game's last startActivity opened. */
    private RalnevanProxyActivity proxyStarted() {
        return Robolectric.buildActivity(RalnevanProxyActivity.class, shadowOf(game).getNextStartedActivity()).create().get();
    }

    private RalnevanProxyActivity returnToProxy(String url, boolean taskRoot, Intent extras) {
        ActivityController<RalnevanProxyActivity> controller = Robolectric.buildActivity(RalnevanProxyActivity.class,
                extras.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        controller.create();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void outStartsTheWrappedIntent() {
        RalnevanProxyActivity.out("https://example.com/help", game);
        Intent launched = shadowOf(proxyStarted()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals("https://example.com/help", launched.getDataString());
    }

    @Test
    public void anActivityOfThisPackageIsRefused() {
        RalnevanProxyActivity.startActivityViaProxy(game, new Intent(game, RalnevanDashboardActivity.class));
        assertNull(shadowOf(proxyStarted()).getNextStartedActivity());
    }

    @Test
    public void noAppForTheIntentShowsTheToast() {
        shadowOf(game.getApplication()).checkActivities(true);
        RalnevanProxyActivity.out("unknown-scheme://nothing", game);
        RalnevanProxyActivity proxy = proxyStarted();
        assertEquals("\u7aef\u672b\u306b\u8a72\u5f53\u30a2\u30d7\u30ea\u304c\u8a2d\u7f6e\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(proxy).getNextStartedActivity());
    }

    @Test
    public void startActivityForResultViaProxyReportsLaunchThenResult() {
        final List<String> calls = new ArrayList<>();
        RalnevanProxyActivity.startActivityForResultViaProxy(game, new Intent(Intent.ACTION_PICK), 5,
                new RalnevanProxyActivity.ActivityResultCallback() {
                    @Override
                    public void onLaunch(RalnevanProxyActivity activity) {
                        calls.add("launch");
                    }

                    @Override
                    public void onResult(RalnevanProxyActivity activity, int requestCode, int resultCode, Intent data) {
                        calls.add("result " + requestCode + " " + resultCode + " " + data.getDataString());
                    }
                });
        RalnevanProxyActivity proxy = proxyStarted();
        Intent pick = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(proxy).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        assertEquals(List.of("launch", "result 5 -1 content://picked/1"), calls);
    }

    @Test
    public void aReturnedLoginReachesALiveDashboard() {
        Intent open = new Intent(game, RalnevanDashboardActivity.class)
                .putExtra(RalnevanDashboardActivity.EXTRA_PAGE_URL, server.url() + "/page/top");
        RalnevanDashboardActivity dashboard = Robolectric.buildActivity(RalnevanDashboardActivity.class, open).setup().get();
        assertEquals(server.url() + "/page/top", shadowOf(dashboard.webView).getLastLoadedUrl());

        returnToProxy("ralnevan-game://return/login_complete?token=abc", false, new Intent());
        assertEquals(server.url() + "/login_complete?token=abc", shadowOf(dashboard.webView).getLastLoadedUrl());
    }

    @Test
    public void aReturnedUrlBootsTheGameWhenTheProxyIsTheTaskRoot() {
        ComponentName main = new ComponentName(game.getPackageName(), "com.example.game.MainActivity");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(main, launcher);

        RalnevanProxyActivity proxy = returnToProxy("ralnevan-game://return/login_complete", true, new Intent());
        Intent boot = shadowOf(proxy).getNextStartedActivity();
        assertEquals(main, boot.getComponent());
        assertEquals("ralnevan-game://return/login_complete", boot.getDataString());
    }

    @Test
    public void theNotificationNamedByTheIntentIsCancelled() {
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(7, new Notification());
        returnToProxy("ralnevan-game://return/page", false, new Intent().putExtra(RalnevanProxyActivity.KEY_FROM_NOTIFICATION, 7));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void openFileChooserHandsThePickedUriOrNullToTheUploadCallback() {
        JPUIWebView web = new JPUIWebView(game);
        JPUIWebView.JPUIWebChromeClient chrome = (JPUIWebView.JPUIWebChromeClient) shadowOf(web).getWebChromeClient();
        List<Uri> uploaded = new ArrayList<>();
        chrome.openFileChooser(uploaded::add);
        RalnevanProxyActivity proxy = proxyStarted();
        Intent pick = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(proxy).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));

        chrome.openFileChooser(uploaded::add);
        proxy = proxyStarted();
        shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(Uri.parse("content://media/1"), null), uploaded);
    }

    @Test
    public void appToAppLoadsItsDataAndHandsANonHttpAddressBack() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://auth.example/app2app?x=1"));
        SLAppToAppActivity activity = Robolectric.buildActivity(SLAppToAppActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) layout.getChildAt(0);
        assertEquals("https://auth.example/app2app?x=1", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://auth.example/next"));
        assertFalse(activity.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(web, "ralnevan-game://back?ok=1"));
        assertEquals("ralnevan-game://back?ok=1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }
}
