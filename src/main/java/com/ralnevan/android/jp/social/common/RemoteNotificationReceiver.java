/*
 * Receives the push service's broadcasts and passes registrations and messages to
 * RemoteNotificationApi; any other action is ignored.
 */
package com.ralnevan.android.jp.social.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.utils.Logger;

/**
 * Receives the push service's registration and message intents, declared in the manifest.
 */
public class RemoteNotificationReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("RemoteNotificationReceiver", "received " + intent);
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            // A registration intent without "registration_id" is dropped, so handleRegistration
            // never gets a null id.
            if (registrationId != null) {
                RemoteNotificationApi.handleRegistration(context, registrationId);
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            // The whole intent is passed on, because the listener, the client and the status bar
            // notification each read it.
            RemoteNotificationApi.handleMessage(context, intent);
        }
    }
}
