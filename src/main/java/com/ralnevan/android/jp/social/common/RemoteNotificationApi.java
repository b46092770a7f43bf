/*
 * Routes push notifications between the push service, the game and the server.
 * RemoteNotificationReceiver calls handleRegistration and handleMessage. These consult the static
 * listener and client set by the game, and otherwise register the id with the server or post a
 * status bar notification. The listener and client are volatile statics shared across threads, so
 * each handler reads them once into a local before testing and calling them. The other public
 * methods send a payload to another user and read or set whether notifications are enabled, each
 * through a SocialRequest.
 */
package com.ralnevan.android.jp.social.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.ralnevan.android.Error;
import com.ralnevan.android.R;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.social.common.RemoteNotification.OnGetRemoteNotificationsEnabledComplete;
import com.ralnevan.android.social.common.RemoteNotification.OnSendComplete;
import com.ralnevan.android.social.common.RemoteNotification.OnSetRemoteNotificationsEnabledComplete;
import com.ralnevan.android.social.common.RemoteNotification.RemoteNotificationClient;
import com.ralnevan.android.social.common.RemoteNotification.RemoteNotificationListener;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.utils.ErrorMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Remote notifications: the game's listener and client, the status bar notification, and the
 * server's requests. RemoteNotificationReceiver hands it the push service's intents.
 */
public final class RemoteNotificationApi {
    /**
     * From Android 8 (API 26) on, every notification posted here uses this one channel.
     */
    private static final String CHANNEL_ID = "remote_notifications";
    /**
     * Counts notifications in this process, so the first one gets id 1. The id serves as the
     * notification id, the PendingIntent request code and part of the intent's data URI.
     */
    private static final AtomicInteger lastNotificationId = new AtomicInteger();

    private static volatile RemoteNotificationListener listener;
    private static volatile RemoteNotificationClient client;

    private RemoteNotificationApi() {}

    public static void setListener(RemoteNotificationListener listener) {
        RemoteNotificationApi.listener = listener;
    }

    public static void setRemoteNotificationClient(RemoteNotificationClient client) {
        RemoteNotificationApi.client = client;
    }

    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
        return RemoteNotificationPayload.fromIntent(intent);
    }

    /**
     * A registration id from the push service: the client's, else registered with the server.
     */
    static void handleRegistration(Context context, String registrationId) {
        RemoteNotificationClient current = client;
        // A client that returns true has taken over the registration, and nothing is sent to the
        // server.
        if (current != null && current.handleRegistration(context, registrationId)) {
            return;
        }
        // With a null callback, the result and any error are only logged by SocialRequest; the
        // registration is not retried here.
        new SocialRequest(null) {
            @Override
            void onResult(JSONObject result) {}

            @Override
            void onError(Error error) {}
        }.post("remoteNotification.register", "registrationId", registrationId);
    }

    /**
     * A message from the push service: the listener's, else the client's, else shown in the
     * status bar.
     */
    static void handleMessage(Context context, Intent intent) {
        RemoteNotificationListener currentListener = listener;
        RemoteNotificationClient currentClient = client;
        // A listener takes every message and the client isn't asked. If there is no client, or the
        // client's handleMessage returns false, the message goes to the status bar.
        if (currentListener != null) {
            currentListener.handleReceive(context, intent);
        } else if (currentClient == null || !currentClient.handleMessage(context, intent)) {
            displayStatusBarNotification(context, intent);
        }
    }

    /**
     * Posts a notification of the intent's payload; tapping it opens RalnevanProxyActivity, which
     * cancels it and boots the game when the game isn't running.
     */
    public static void displayStatusBarNotification(Context context, Intent intent) {
        RemoteNotificationPayload payload = extractPayloadFromIntent(intent);
        int id = lastNotificationId.incrementAndGet();
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("ralnevan-game://notification/" + id))
                .setClass(context, RalnevanProxyActivity.class)
                .putExtra(RalnevanProxyActivity.KEY_FROM_NOTIFICATION, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // putInto places the payload on the opening intent, which RalnevanProxyActivity receives
        // when the notification is tapped.
        payload.putInto(open);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Notification.Builder builder;
        // Notification channels exist from API 26. Creating a channel whose id is already
        // registered doesn't add a second one, so this may run for every notification.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The app's label is the title and the payload's message is the text; setAutoCancel
        // removes the notification once it is tapped. Android 12 and later require a mutability
        // flag on PendingIntents.
        Notification notification = builder
                .setSmallIcon(R.drawable.sdk_notification_icon)
                .setContentTitle(label)
                .setContentText(payload.getMessage())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        RemoteNotificationClient current = client;
        if (current != null) {
            // The client may change the built notification here, before notify posts it.
            current.tweakNotification(notification, context, intent);
        }
        manager.notify(id, notification);
    }

    public static void send(String recipientId, RemoteNotificationPayload payload,
            final OnSendComplete onSendComplete) {
        JSONObject payloadJson;
        try {
            // A payload that can't become JSON fails with BAD_REQUEST and nothing is sent.
            // onSendComplete may be null, so it is checked here, and SocialRequest skips a null
            // callback on answers.
            payloadJson = payload.toJson();
        } catch (JSONException e) {
            if (onSendComplete != null) {
                onSendComplete.onError(new Error(ErrorMap.BAD_REQUEST, e));
            }
            return;
        }
        new SocialRequest(onSendComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                onSendComplete.onSuccess(new RemoteNotificationResponse(result));
            }

            @Override
            void onError(Error error) {
                onSendComplete.onError(error);
            }
        }.post("remoteNotification.send", "recipientId", recipientId, "payload", payloadJson);
    }

    public static void getRemoteNotificationsEnabled(final OnGetRemoteNotificationsEnabledComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) {
                // optBoolean reads a missing or unreadable "enabled" as false instead of failing.
                onComplete.onSuccess(result.optBoolean("enabled"));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("remoteNotification.getEnabled");
    }

    public static void setRemoteNotificationsEnabled(boolean isEnabled,
            final OnSetRemoteNotificationsEnabledComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) {
                onComplete.onSuccess();
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("remoteNotification.setEnabled", "enabled", isEnabled);
    }
}
