/*
 * Drives the SDK's screens under Robolectric: the proxy activity that starts intents for the game,
 * the dashboard, the web view's file chooser and the app-to-app web screen. Each test starts a
 * stub server and a game activity. Nothing starts for real, so a helper builds the proxy from the
 * intent an activity last started. The test then reads what the proxy itself started, or the toast
 * it showed. returnToProxy plays an address coming back into the proxy from outside.
 */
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

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The toast text expected when no installed app takes an intent; the tests compare it whole.
     */
    private static final String NO_APP_TOAST = "\u7aef\u672b\u306b\u8a72\u5f53\u30a2\u30d7\u30ea\u304c\u8a2d\u7f6e\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002";
    private PlatformServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        server = PlatformServer.start();
        // The SDK is started with this game activity, and the proxy helpers read started intents
        // from it.
        game = Sdk.start(server, "device-aki");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The proxy that the game's last startActivity opened. */
    private RalnevanProxyActivity proxyStarted() {
        return proxyStarted(game);
    }

    private RalnevanProxyActivity proxyStarted(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call moves on to the next
        // started activity. create runs the proxy's onCreate, after which the tests look at what
        // it started.
        return Robolectric.buildActivity(RalnevanProxyActivity.class, shadowOf(from).getNextStartedActivity()).create().get();
    }

    /** The web view of an SLAppToAppActivity started with the address. */
    private WebView appToApp(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        SLAppToAppActivity activity = Robolectric.buildActivity(SLAppToAppActivity.class, intent).setup().get();
        // The activity's layout is the first child of the content frame, and the web view is that
        // layout's first child.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) layout.getChildAt(0);
    }

    private RalnevanProxyActivity returnToProxy(String url, boolean taskRoot, Intent extras) {
        ActivityController<RalnevanProxyActivity> controller = Robolectric.buildActivity(RalnevanProxyActivity.class,
                extras.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        // Set before create, so the proxy sees the task-root state while it handles the address.
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        controller.create();
        // Runs whatever create posted to the main looper before the test checks the outcome.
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
        // The intent names the SDK's own dashboard, so the proxy starts nothing.
        RalnevanProxyActivity.startActivityViaProxy(game, new Intent(game, RalnevanDashboardActivity.class));
        assertNull(shadowOf(proxyStarted()).getNextStartedActivity());
    }

    @Test
    public void noAppForTheIntentShowsTheToast() {
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException instead of being recorded; this is how a missing app is
        // played.
        shadowOf(game.getApplication()).checkActivities(true);
        RalnevanProxyActivity.out("unknown-scheme://nothing", game);
        RalnevanProxyActivity proxy = proxyStarted();
        assertEquals(NO_APP_TOAST, ShadowToast.getTextOfLatestToast());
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
                        // The request code 5 is passed back, and a resultCode of -1 is
                        // Activity.RESULT_OK.
                        calls.add("result " + requestCode + " " + resultCode + " " + data.getDataString());
                    }
                });
        RalnevanProxyActivity proxy = proxyStarted();
        Intent pick = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(proxy).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        // onLaunch comes when the proxy starts the pick, and onResult only after the proxy gets
        // the result.
        assertEquals(List.of("launch", "result 5 -1 content://picked/1"), calls);
    }

    @Test
    public void aReturnedLoginReachesALiveDashboard() throws Exception {
        Intent open = new Intent(game, RalnevanDashboardActivity.class)
                .putExtra(RalnevanDashboardActivity.EXTRA_PAGE_URL, server.url() + "/page/top");
        RalnevanDashboardActivity dashboard = Robolectric.buildActivity(RalnevanDashboardActivity.class, open).setup().get();
        assertEquals(server.url() + "/page/top", shadowOf(dashboard.webView).getLastLoadedUrl());

        // A dashboard is already open, so the returned login goes to its web view:
        // "return/login_complete?token=abc" becomes the stub server's "/login_complete?token=abc".
        returnToProxy("ralnevan-game://return/login_complete?token=abc", false, new Intent());
        String loaded = shadowOf(dashboard.webView).getLastLoadedUrl();
        assertEquals(server.url() + "/login_complete?token=abc", loaded);
        // The page is fetched from the stub server to show that the built address serves the
        // signed-in page.
        assertTrue(new String(new URL(loaded).openStream().readAllBytes(), "UTF-8").contains("Signed in with token abc"));
    }

    @Test
    public void aReturnedUrlBootsTheGameWhenTheProxyIsTheTaskRoot() {
        // A launcher activity is registered for the package, so the proxy, as task root, has a
        // main activity to boot.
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
        // The extra names notification 7, the one posted above; afterwards the manager holds none.
        returnToProxy("ralnevan-game://return/page", false, new Intent().putExtra(RalnevanProxyActivity.KEY_FROM_NOTIFICATION, 7));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void openFileChooserHandsThePickedUriOrNullToTheUploadCallback() {
        JPUIWebView web = new JPUIWebView(game);
        JPUIWebView.JPUIWebChromeClient chrome = (JPUIWebView.JPUIWebChromeClient) shadowOf(web).getWebChromeClient();
        List<Uri> uploaded = new ArrayList<>();
        // Each openFileChooser opens a new proxy, which picks with ACTION_GET_CONTENT.
        chrome.openFileChooser(uploaded::add);
        RalnevanProxyActivity proxy = proxyStarted();
        Intent pick = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(proxy).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));

        chrome.openFileChooser(uploaded::add);
        proxy = proxyStarted();
        // A cancelled pick with no data intent still calls back, with null.
        shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // One entry for each chooser: the picked uri, then null.
        assertEquals(Arrays.asList(Uri.parse("content://media/1"), null), uploaded);
    }

    @Test
    public void appToAppLoadsItsDataAndHandsANonHttpAddressBack() {
        // The web view loads the address that follows "url=" in the data.
        WebView web = appToApp("mobagesso-jp-APP_ID://url=" + server.url() + "/a2a?session=s1");
        Activity activity = (Activity) web.getContext();
        assertEquals(server.url() + "/a2a?session=s1", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // An address on the stub server stays in the web view, and the activity goes on.
        assertFalse(client.shouldOverrideUrlLoading(web, server.url() + "/next"));
        assertFalse(activity.isFinishing());
        // A non-http scheme is handed to the proxy, and the app-to-app activity finishes.
        assertTrue(client.shouldOverrideUrlLoading(web, "callerapp://done?result=ok"));
        assertEquals("callerapp://done?result=ok", shadowOf(proxyStarted(activity)).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAppToAppReturnAddressThatNoAppTakesEndsInTheProxysToast() {
        shadowOf(game.getApplication()).checkActivities(true);
        WebView web = appToApp(server.url() + "/a2a?session=s1");
        // The hand-back is still taken over when no app will open it; the failure shows only as
        // the proxy's toast.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "goneapp://done"));
        RalnevanProxyActivity proxy = proxyStarted((Activity) web.getContext());
        assertEquals(NO_APP_TOAST, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(proxy).getNextStartedActivity());
    }

    @Test
    public void appToAppClosesOnAnAddressOffTheServer() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mobagesso-jp-APP_ID://url=https://elsewhere.example/a2a"));
        // An address off the stub server makes the activity finish already during setup.
        assertTrue(Robolectric.buildActivity(SLAppToAppActivity.class, intent).setup().get().isFinishing());
    }
}
