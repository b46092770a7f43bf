package common;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The signed-in user. current is null while nobody is signed in; Ralnevan.initialize() signs
 * the device's user in.
 */
public class UserSession {
    public static volatile UserSession current = null;

    private static volatile CountDownLatch signIn = new CountDownLatch(0);

    public final String userId;

    public UserSession(String userId) {
        this.userId = userId;
    }

    /**
     * A sign-in has started: nobody is signed in until it ends.
     */
    public static void signInStarted() {
        current = null;
        signIn = new CountDownLatch(1);
    }

    /**
     * The sign-in has ended with the user, or with null when it failed.
     */
    public static void signInEnded(UserSession user) {
        current = user;
        signIn.countDown();
    }

    /**
     * Waits up to the given time for the sign-in under way to end.
     *
     * @return the signed-in user, or null
     */
    public static UserSession awaitSignIn(long timeoutMillis) {
        try {
            signIn.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return current;
    }
}
