/*
 * Sends one custom ad event through the SDK to a PlatformServer under Robolectric. The activity
 * gets a fixed ANDROID_ID and the SDK is initialized with the server's URL. The test thread then
 * pumps the main looper until either callback sets done, and stops the server.
 */
package com.ralnevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ad.RalnevanAdEventReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.PlatformServer;

/**
 * A game's side of the SDK, run under Robolectric against the server stand-in:
 * mvn -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Volatile because the callbacks set it while the test thread polls it.
     */
    private volatile boolean done = false;

    @Test
    public void run() throws Exception {
        PlatformServer server = PlatformServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Written before initialize, which reads ANDROID_ID into the session and signs in with it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-aki");

        Ralnevan.initialize(activity, "example-app", server.url());
        RalnevanAdEventReporter.sendCustomEvent("tutorial_done", new RalnevanAdEventReporter.OnSendCustomEventComplete() {
            @Override
            public void onSuccess() {
                System.out.println("sendCustomEvent: success, the server recorded " + server.events);
                done = true;
            }

            @Override
            public void onError(Error e) {
                System.out.println("sendCustomEvent: error " + e.getCode() + " " + e.getDescription());
                done = true;
            }
        });
        while (!done) {
            // idle() runs what is queued on the main looper so callbacks posted there can fire;
            // the loop ends on error as well as on success.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop();
    }
}
