/*
 * Checks initialization, sign-in and custom events against a stub server that each test starts
 * fresh. Callbacks write into results, either "ok" or an error code. Tests that go over the
 * network wait on Sdk.await until a result has arrived.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.ad.RalnevanAdEventReporter;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.testing.Sdk;
import com.ralnevan.android.utils.ErrorMap;

import common.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class RalnevanTest {
    private PlatformServer server;
    /**
     * Shared by every callback in a test. The asserts compare the whole list, so exactly one
     * answer is expected.
     */
    private final List<Object> results = new ArrayList<>();
    private final RalnevanAdEventReporter.OnSendCustomEventComplete callback =
            new RalnevanAdEventReporter.OnSendCustomEventComplete() {
                @Override
                public void onSuccess() {
                    results.add("ok");
                }

                @Override
                public void onError(Error e) {
                    results.add(e.getCode());
                }
            };

    @Before
    public void setUp() throws Exception {
        // Runs before the stub server starts, so each test begins uninitialized, with no state
        // left from the one before.
        Sdk.reset();
        server = PlatformServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeSignsTheDevicesUserIn() {
        assertFalse(Ralnevan.isInitialized());
        Sdk.startSignedIn(server, "device-ben");
        assertTrue(Ralnevan.isInitialized());
        // The id is the one the stub server gives for this device, not the device id itself.
        assertEquals("1002", UserSession.current.userId);
        assertEquals("Ralnevan SDK", SdkSession.getInstance().clientName);
        assertEquals("1.0.0", SdkSession.getInstance().clientVersion);
    }

    @Test
    public void aCallInTheSameTurnAsInitializeGoesOutAsTheDevicesUser() {
        Ralnevan.initialize(Sdk.gameActivity("device-ben"), "app-1", server.url());
        // Called in the same turn as initialize, with no wait in between; the answer "Ben" shows
        // the request went out as the device's user.
        People.getCurrentUser(new User.Field[] {User.Field.NICKNAME}, new People.OnGetUserComplete() {
            @Override
            public void onSuccess(User user) {
                results.add(user.getNickname());
            }

            @Override
            public void onError(Error error) {
                results.add(error.getCode());
            }
        });
        Sdk.await(() -> !results.isEmpty());
        assertEquals(List.of("Ben"), results);
    }

    @Test
    public void anUnknownDeviceSignsInAsANewGuest() {
        Sdk.startSignedIn(server, "device-new");
        // The stub server names a new guest with the "guest-" prefix.
        assertTrue(UserSession.current.userId.startsWith("guest-"));
    }

    @Test
    public void sendCustomEventBeforeInitializeReportsNotInitialized() {
        RalnevanAdEventReporter.sendCustomEvent("level_up", callback);
        // There is no await here: the not-initialized error reaches the callback before
        // sendCustomEvent returns.
        assertEquals(List.of(ErrorMap.RALNEVAN_NOT_INITIALIZED), results);
    }

    @Test
    public void sendCustomEventReachesTheServer() throws Exception {
        Sdk.start(server, "device-aki");
        RalnevanAdEventReporter.sendCustomEvent("level_up", callback);
        Sdk.await(() -> !results.isEmpty());
        assertEquals(List.of("ok"), results);
        // The stub server records each event it receives, so the request's device id and event
        // name can be checked.
        assertEquals("device-aki", server.events.get(0).getString("duid"));
        assertEquals("level_up", server.events.get(0).getString("eventId"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void sendCustomEventRefusesAnEmptyName() {
        RalnevanAdEventReporter.sendCustomEvent("", callback);
    }

    @Test
    public void sendCustomEventWithTheServerUnreachableReportsNetworkUnavailable() {
        Sdk.start(server, "device-aki");
        // Stopped after the SDK has started, so only the event's request finds nothing to connect
        // to.
        server.stop();
        RalnevanAdEventReporter.sendCustomEvent("level_up", callback);
        Sdk.await(() -> !results.isEmpty());
        assertEquals(List.of(ErrorMap.NETWORK_UNAVAILABLE), results);
    }
}
