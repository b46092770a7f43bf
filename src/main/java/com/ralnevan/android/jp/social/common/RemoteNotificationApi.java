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
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.social.common.RemoteNotification.OnGetRemoteNotificationsEnabledComplete;
import com.ralnevan.android.social.common.RemoteNotification.OnSendComplete;
import com.ralnevan.android.social.common.RemoteNotification.OnSetRemoteNotificationsEnabledComplete;
import com.ralnevan.android.social.common.RemoteNotification.RemoteNotificationClient;
import com.ralnevan.android.social.common.RemoteNotification.RemoteNotificationListener;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Remote notifications: the game's listener and client, the status bar notification, and the
 * server's requests. RemoteNotificationReceiver hands it the push service's intents.
 */
public final class RemoteNotificationApi {
    private static final String CHANNEL_ID = "remote_notifications";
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
        if (current != null && current.handleRegistration(context, registrationId)) {
            return;
        }
        try {
            post("remoteNotification.register", new JSONObject().put("registrationId", registrationId),
                    new Handler(null) {
                        @Override
                        void onResult(JSONObject result) {}
                    });
        } catch (JSONException e) {
            Logger.error("RemoteNotificationApi", "registration request: " + e.getMessage());
        }
    }

    /**
     * A message from the push service: the listener's, else the client's, else shown in the
     * status bar.
     */
    static void handleMessage(Context context, Intent intent) {
        RemoteNotificationListener currentListener = listener;
        RemoteNotificationClient currentClient = client;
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
        payload.putInto(open);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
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
            current.tweakNotification(notification, context, intent);
        }
        manager.notify(id, notification);
    }

    public static void send(String recipientId, RemoteNotificationPayload payload,
            final OnSendComplete onSendComplete) {
        Handler handler = new Handler(onSendComplete) {
            @Override
            void onResult(JSONObject result) {
                onSendComplete.onSuccess(new RemoteNotificationResponse(result));
            }

            @Override
            void onError(Error error) {
                onSendComplete.onError(error);
            }
        };
        try {
            post("remoteNotification.send", new JSONObject().put("recipientId", recipientId)
                    .put("payload", payload.toJson()), handler);
        } catch (JSONException e) {
            handler.failed(new Error(ErrorMap.BAD_REQUEST, e));
        }
    }

    public static void getRemoteNotificationsEnabled(final OnGetRemoteNotificationsEnabledComplete onComplete) {
        post("remoteNotification.getEnabled", new JSONObject(), new Handler(onComplete) {
            @Override
            void onResult(JSONObject result) {
                onComplete.onSuccess(result.optBoolean("enabled"));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        });
    }

    public static void setRemoteNotificationsEnabled(boolean isEnabled,
            final OnSetRemoteNotificationsEnabledComplete onComplete) {
        Handler handler = new Handler(onComplete) {
            @Override
            void onResult(JSONObject result) {
                onComplete.onSuccess();
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        };
        try {
            post("remoteNotification.setEnabled", new JSONObject().put("enabled", isEnabled), handler);
        } catch (JSONException e) {
            handler.failed(new Error(ErrorMap.BAD_REQUEST, e));
        }
    }

    private static void post(String method, JSONObject params, Handler handler) {
        try {
            RequestFactory.createHttpClient(true).post(method, params, handler);
        } catch (SDKException e) {
            handler.failed(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Answers one request; a null callback only gets the log.
     */
    private abstract static class Handler extends JsonResponseHandler {
        Handler(Object callback) {
            super(callback);
        }

        abstract void onResult(JSONObject result);

        void onError(Error error) {}

        void failed(Error error) {
            Logger.error("RemoteNotificationApi", "request failed: " + error.getCode() + " - " + error.getDescription());
            if (callback != null) {
                onError(error);
            }
        }

        @Override
        public void onSuccess2(JSONObject result) {
            if (callback != null) {
                onResult(result);
            }
        }

        @Override
        public void onError2(Error error, JSONObject response) {
            failed(error);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            failed(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
        }
    }
}
