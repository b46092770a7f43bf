package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private PlatformServer server;
    private Activity game;
    /**
     * Filled by the callbacks, so a test checks both which callbacks ran and how often.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        server = PlatformServer.start();
        // startSignedIn rather than start, since the dialogs put the current user's id into the
        // page address at once.
        game = Sdk.startSignedIn(server, "device-aki");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The dashboard that the game's next started activity opens, shown. */
    private ActivityController<RalnevanDashboardActivity> dashboardStarted() {
        return Robolectric.buildActivity(RalnevanDashboardActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    private WebView webOf(ActivityController<RalnevanDashboardActivity> dashboard) {
        return (WebView) ((ViewGroup) dashboard.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private String pageOf(ActivityController<RalnevanDashboardActivity> dashboard) {
        // This needs the loaded URL to begin with server.url(); for example, server.url() +
        // "/page/bank?userId=1001" gives "/page/bank?userId=1001".
        return shadowOf(webOf(dashboard)).getLastLoadedUrl().substring(server.url().length());
    }

    @Test
    public void eachDialogOpensItsPageAndTellsOnceOfItsClosing() {
        // One callback is shared by all four dialogs, so calls ends up counting their dismissals.
        Service.OnDialogComplete dismissed = () -> calls.add("dismissed");
        Service.openUserProfile("1002", dismissed);
        Service.showBankUi(dismissed);
        // launchPortalApp and showCommunityUI both load /page/portal, hence the expected list
        // holds it twice.
        Service.launchPortalApp(dismissed);
        Service.showCommunityUI(dismissed);
        // The last started first
        for (String page : List.of("/page/portal", "/page/portal", "/page/bank?userId=1001", "/page/profile?userId=1002")) {
            ActivityController<RalnevanDashboardActivity> dashboard = dashboardStarted();
            assertEquals(page, pageOf(dashboard));
            // The count before recreate, to show that a configuration recreate does not report
            // closing.
            int closed = calls.size();
            dashboard.recreate();
            assertEquals(closed, calls.size());
            // Only finishing and then destroying the dashboard reports the closing, once for each
            // dialog.
            dashboard.get().finish();
            dashboard.pause().stop().destroy();
        }
        assertEquals(Collections.nCopies(4, "dismissed"), calls);
    }

    @Test
    public void theInvitersResultAddressTellsTheInvitedIdsAndCloses() {
        Service.openPlayerInviter("Join me", "https://img.example/a.png", new Service.OnPlayerInviterComplete() {
            public void onInviteSent(List<String> userIds) {
                calls.add("sent " + userIds);
            }

            public void onDismiss() {
                calls.add("dismissed");
            }
        });
        ActivityController<RalnevanDashboardActivity> dashboard = dashboardStarted();
        // The message and image address are percent-encoded as query values: the space becomes
        // %20, and ':' and '/' become %3A and %2F.
        assertEquals("/page/inviter?userId=1001&message=Join%20me&image=https%3A%2F%2Fimg.example%2Fa.png", pageOf(dashboard));
        WebView web = webOf(dashboard);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // For the address of any other page this returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, server.url() + "/page/inviter?userId=1001"));
        // The invited page is handled by the client: its repeated userId values become [1002,
        // 1003] for onInviteSent, and the dashboard finishes.
        assertTrue(client.shouldOverrideUrlLoading(web, server.url() + "/page/invited?userId=1002&userId=1003"));
        assertTrue(dashboard.get().isFinishing());
        dashboard.pause().stop().destroy();
        // onDismiss follows onInviteSent only once the finished dashboard is destroyed.
        assertEquals(List.of("sent [1002, 1003]", "dismissed"), calls);
    }

    @Test
    public void theBalanceButtonShowsTheBalanceAndOpensTheBank() {
        BalanceButton button = Service.getBalanceButton(new Rect(0, 0, 120, 40));
        // The width comes from the Rect, 120 - 0.
        assertEquals(120, button.getLayoutParams().width);
        // The balance text arrives asynchronously, so the main looper runs until it shows.
        Sdk.await(() -> "1200".contentEquals(button.getText()));
        button.performClick();
        assertEquals("/page/bank?userId=1001", pageOf(dashboardStarted()));
    }
}
