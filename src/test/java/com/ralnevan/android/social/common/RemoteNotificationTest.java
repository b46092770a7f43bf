/*
 * Checks remote notifications end to end under Robolectric. Push intents are broadcast to the
 * receiver, which gives each message first to a listener, then to a client, and otherwise posts a
 * notification that opens the proxy activity with the payload. Registration ids go to the stub
 * server unless the client takes them. Send and the enabled-flag calls answer through one
 * recorder. Listener and client are set through static calls, so tearDown clears both to keep one
 * test's handlers out of the next.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.social.common.RemoteNotificationReceiver;
import com.ralnevan.android.testing.Sdk;
import com.ralnevan.android.utils.ErrorMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {
    private PlatformServer server;
    private Activity game;
    private NotificationManager manager;
    /**
     * Holds mixed entries: responses, booleans, the "set" marker and integer error codes, in the
     * order the answers arrive.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * One object serves all three callback types, so a single results list shows their relative
     * order.
     */
    private final Answers answers = new Answers();

    /** Records the answers to send, get and set. */
    private class Answers implements RemoteNotification.OnSendComplete,
            RemoteNotification.OnGetRemoteNotificationsEnabledComplete,
            RemoteNotification.OnSetRemoteNotificationsEnabledComplete {
        public void onSuccess(RemoteNotificationResponse response) {
            results.add(response);
        }

        public void onSuccess(boolean isEnabled) {
            results.add(isEnabled);
        }

        public void onSuccess() {
            results.add("set");
        }

        public void onError(Error error) {
            results.add(error.getCode());
        }
    }

    @Before
    public void setUp() throws Exception {
        // No SDK start here; each test starts it itself, and the last test relies on it never
        // being started.
        Sdk.reset();
        server = PlatformServer.start();
        manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        RemoteNotification.setListener(null);
        RemoteNotification.setRemoteNotificationClient(null);
        server.stop();
    }

    /** The push service broadcasts one of its intents. */
    private void push(Intent intent) {
        game.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so it is idled to let the receiver run
        // before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent message(String text) {
        return new Intent(RemoteNotificationReceiver.ACTION_RECEIVE).putExtra("message", text);
    }

    @Test
    public void anUnhandledMessageIsPostedAndTappingItOpensTheProxyWithThePayload() throws Exception {
        game = Sdk.start(server, "device-aki");
        // The extras are a JSON string that comes back as a map on the payload extracted from the
        // tap intent.
        push(message("Your turn").putExtra("extras", "{\"match\":\"7\"}"));
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your turn", shadowOf(posted).getContentText());

        posted.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RalnevanProxyActivity.class.getName(), tap.getComponent().getClassName());
        RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(tap);
        assertEquals("Your turn", payload.getMessage());
        assertEquals(Map.of("match", "7"), payload.getExtras());

        ActivityController<RalnevanProxyActivity> proxy = Robolectric.buildActivity(RalnevanProxyActivity.class, tap);
        // The proxy is marked as not being the task root before create.
        shadowOf(proxy.get()).setIsTaskRoot(false);
        proxy.create();
        // Creating the proxy from the tap intent is expected to leave no notifications posted.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void aMessageGoesToTheListenerElseToTheClientWhoseTweakIsApplied() {
        game = Sdk.start(server, "device-aki");
        List<String> seen = new ArrayList<>();
        RemoteNotification.setRemoteNotificationClient(new RemoteNotification.RemoteNotificationClient() {
            public boolean handleMessage(Context context, Intent intent) {
                String text = intent.getStringExtra("message");
                seen.add("client " + text);
                // Returning true marks the message as handled. Only "b" is handled, so only "c"
                // falls through to a posted notification.
                return text.equals("b");
            }

            public void tweakNotification(Notification notification, Context context, Intent intent) {
                notification.tickerText = "tweaked";
            }
        });
        // While the listener is set, it takes "a" and the client is not consulted for it, as the
        // expected list shows.
        RemoteNotification.setListener((context, intent) -> seen.add("listener " + intent.getStringExtra("message")));
        push(message("a"));
        RemoteNotification.setListener(null);
        push(message("b"));
        assertEquals(0, shadowOf(manager).size());
        push(message("c"));
        assertEquals(List.of("listener a", "client b", "client c"), seen);
        // The one notification posted, for "c", carries the ticker text set by tweakNotification.
        assertEquals("tweaked", shadowOf(manager).getAllNotifications().get(0).tickerText.toString());
    }

    @Test
    public void aRegistrationReachesTheServerUnlessTheClientHandlesIt() {
        game = Sdk.start(server, "device-aki");
        RemoteNotification.setRemoteNotificationClient(new RemoteNotification.RemoteNotificationClient() {
            public boolean handleRegistration(Context context, String registrationId) {
                // Returning true keeps "reg-own" from the server, so only "reg-1" is stored under
                // user 1001.
                return registrationId.equals("reg-own");
            }
        });
        for (String id : List.of("reg-own", "reg-1")) {
            push(new Intent(RemoteNotificationReceiver.ACTION_REGISTRATION).putExtra("registration_id", id));
        }
        Sdk.await(() -> server.notifications.registrations.containsKey("1001"));
        assertEquals(List.of("reg-1"), server.notifications.registrations.get("1001"));
    }

    @Test
    public void sendAnswersTheStoredIdAndRefusesAnUnknownRecipient() throws Exception {
        Sdk.start(server, "device-aki");
        RemoteNotificationPayload payload = new RemoteNotificationPayload();
        payload.setMessage("A gift for you");
        payload.getExtras().put("gift", "sword");
        RemoteNotification.send("1002", payload, answers);
        // Waiting after each send keeps the two answers in a known order for the checks below.
        Sdk.await(() -> results.size() == 1);
        RemoteNotification.send("9999", payload, answers);
        Sdk.await(() -> results.size() == 2);

        RemoteNotificationResponse response = (RemoteNotificationResponse) results.get(0);
        // The response id matches the id the server stored for the sent notification.
        assertEquals(server.notifications.sent.get(0).getString("id"), response.getId());
        assertEquals("1002", response.getRecipientId());
        assertEquals("sword", response.getPayload().getExtras().get("gift"));
        // An unknown recipient is answered through onError with the NOT_FOUND code.
        assertEquals(ErrorMap.NOT_FOUND, results.get(1));
    }

    @Test
    public void getAfterSetAnswersWhatWasSet() {
        Sdk.start(server, "device-aki");
        RemoteNotification.setRemoteNotificationsEnabled(false, answers);
        Sdk.await(() -> results.size() == 1);
        RemoteNotification.getRemoteNotificationsEnabled(answers);
        Sdk.await(() -> results.size() == 2);
        // The get issued after the set reads back the false that was stored.
        assertEquals(List.of("set", false), results);
    }

    @Test
    public void requestsBeforeInitializeReportNotInitialized() {
        // Without a started SDK, each call is expected to answer onError at once, so no wait is
        // needed before the check.
        RemoteNotification.send("1002", new RemoteNotificationPayload(), answers);
        RemoteNotification.getRemoteNotificationsEnabled(answers);
        RemoteNotification.setRemoteNotificationsEnabled(true, answers);
        int notInitialized = ErrorMap.RALNEVAN_NOT_INITIALIZED;
        assertEquals(List.of(notInitialized, notInitialized, notInitialized), results);
    }
}
