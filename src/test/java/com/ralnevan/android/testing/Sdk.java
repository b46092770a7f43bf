package com.ralnevan.android.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;

import common.UserSession;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.PlatformServer;

/**
 * Starts the SDK the way a game does, against the server stand-in, for one test.
 */
public final class Sdk {
    private Sdk() {}

    /** A resumed activity of a game running on the given device. */
    public static Activity gameActivity(String duid) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, duid);
        return activity;
    }

    /** Ralnevan.initialize from a game activity; the device's user is signed in on the way. */
    public static Activity start(PlatformServer server, String duid) {
        Activity activity = gameActivity(duid);
        Ralnevan.initialize(activity, "app-1", server.url());
        return activity;
    }

    /** start, then waits until the device's user is signed in, for what reads the user at once. */
    public static Activity startSignedIn(PlatformServer server, String duid) {
        Activity activity = start(server, duid);
        await(() -> UserSession.current != null);
        return activity;
    }

    /** Forgets a start made by an earlier test, since the SDK's state is static. */
    public static void reset() throws Exception {
        setStatic(Ralnevan.class, "initialized", false);
        setStatic(ServerConfig.class, "instance", null);
        UserSession.current = null;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
