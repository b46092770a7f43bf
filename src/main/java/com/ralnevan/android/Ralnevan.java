/*
 * Sets the SDK up in one initialize call. It fills the shared SdkSession from the app's package
 * data and ANDROID_ID, installs the server config and dialog helper, and starts following
 * activities. It then fires an asynchronous sign-in and registers the billing lifecycle for front
 * activity changes. The installed config and helper are what ServerConfig.getInstance and
 * ServiceLocator.getDialogHelper return afterwards.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.ralnevan.android.iab.PurchasedItem;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RequestFactory;

import common.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

import platform.AlertDialogHelper;
import platform.PaymentServerConfig;

/**
 * The SDK's start: the game calls {@link #initialize} once with its current activity.
 */
public final class Ralnevan {
    /**
     * Volatile so threads other than the one that called initialize see it set.
     */
    private static volatile boolean initialized = false;

    /**
     * Told of each purchase that succeeded.
     */
    public interface InAppBillingListener {
        void onPurchaseSucceeded(PurchasedItem item);
    }

    private Ralnevan() {}

    /**
     * Starts the SDK.
     *
     * @param activity the game's current activity
     * @param appId the game's app id
     * @param serverUrl the base URL of the SDK's server
     */
    public static void initialize(Activity activity, String appId, String serverUrl) {
        Logger.info("Ralnevan", "initialize: " + appId + " on " + serverUrl);
        Context context = activity.getApplicationContext();
        PackageManager packageManager = context.getPackageManager();

        SdkSession session = SdkSession.getInstance();
        session.appId = appId;
        session.clientName = String.valueOf(context.getApplicationInfo().loadLabel(packageManager));
        try {
            // When the package info can't be found, clientVersion keeps whatever it held, null on
            // a first call.
            session.clientVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("Ralnevan", "no package info: " + e.getMessage());
        }
        session.duid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Installed before signIn runs; ServerConfig.getInstance throws SDKException while no
        // config is set, a case signIn catches.
        ServerConfig.setInstance(new PaymentServerConfig(serverUrl));
        ServiceLocator.registerDialogHelper(new AlertDialogHelper());
        // Registers for the application's activity callbacks and records this activity as the
        // front one, so the listener added below is told of it at once.
        ActivityStorage.getInstance().start(activity);
        signIn(session.duid);
        ActivityStorage.getInstance().addFrontActivityListener(RalnevanBillingLifecycle.createInstance());
        // Set last, so isInitialized turns true only after every step above has run; the sign-in
        // answer may still be pending.
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Gives the SDK the game's purchase listener.
     */
    public static void setInAppBillingListener(InAppBillingListener listener) {
        SdkSession session = SdkSession.getInstance();
        // Locks the session, the lock under which the listener field is read and written.
        synchronized (session) {
            session.inAppBillingListener = listener;
        }
    }

    /**
     * Asks the server for the user bound to this device and signs that user in.
     */
    private static void signIn(String duid) {
        // Each of the three callbacks and both catch blocks close the sign-in with signInEnded:
        // with a session on a server result, and with null otherwise.
        UserSession.signInStarted();
        try {
            JSONObject params = new JSONObject();
            // A missing ANDROID_ID is sent as an empty string rather than null.
            params.put("duid", duid != null ? duid : "");
            RequestFactory.createHttpClient(false).post("auth.signInByDevice", params, new JsonResponseHandler(null) {
                @Override
                public void onServerResult(JSONObject result) {
                    // optString gives an empty string when the answer has no userId, so a session
                    // is still created.
                    UserSession.signInEnded(new UserSession(result.optString("userId")));
                    Logger.info("Ralnevan", "signed in as " + UserSession.current.userId);
                }

                @Override
                public void onServerError(Error error, JSONObject response) {
                    Logger.error("Ralnevan", "sign-in refused: " + error.getCode() + " - " + error.getDescription());
                    UserSession.signInEnded(null);
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Logger.error("Ralnevan", "sign-in failed: " + error.getMessage());
                    UserSession.signInEnded(null);
                }
            });
        } catch (JSONException e) {
            Logger.error("Ralnevan", "sign-in request: " + e.getMessage());
            UserSession.signInEnded(null);
        } catch (SDKException e) {
            Logger.error("Ralnevan", "sign-in before the server config: " + e.getMessage());
            UserSession.signInEnded(null);
        }
    }
}
