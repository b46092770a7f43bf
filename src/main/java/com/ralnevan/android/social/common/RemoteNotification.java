package com.ralnevan.android.social.common;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.social.common.RemoteNotificationApi;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;

/**
 * Displays a notification and processes action when a remote notification comes in.
 */
public class RemoteNotification {

    /**
     * Hidden constructor
     */
    private RemoteNotification() {}
    
    
    // -------------------------------------------------------------------------
    // Interfaces
    // -------------------------------------------------------------------------
    
    /**
     * RemoteNotification.RemoteNotificationClient class.
     */
    public static class RemoteNotificationClient {

        /**
         * Base class with no-op defaults: both handle methods return false and tweakNotification
         * does nothing. A subclass overrides only the hooks it needs.
         */
        public boolean handleRegistration(Context context, String registrationId) { return false; }
        public boolean handleMessage(Context context, Intent intent) { return false; }
        public void tweakNotification(Notification notification, Context context, Intent intent) {}
    }

    /**
     * RemoteNotification.RemoteNotificationListener interface.
     */
    public interface RemoteNotificationListener {
        void handleReceive(Context context, Intent intent);
    }
    
    /**
     * Callback interface for {@link RemoteNotification#getRemoteNotificationsEnabled}.
     */
    public interface OnGetRemoteNotificationsEnabledComplete
    {
        /**
         * Indicates success.
         * @param isEnabled Remote notifications enabled status value
         */
        public void onSuccess(boolean isEnabled);
        
        /**
         * Indicates error.
         * @param error Contains error object.
         */
        public void onError(Error error);
    }
    
    /**
     * Callback interface for {@link RemoteNotification#setRemoteNotificationsEnabled}.
     */
    public interface OnSetRemoteNotificationsEnabledComplete
    {
        /**
         * Indicates success.
         */
        public void onSuccess();
        
        /**
         * Indicates error.
         * @param error Contains error object.
         */
        public void onError(Error error);
    }
    
    /**
     * Callback interface for {@link RemoteNotification#send}.
     */
    public interface OnSendComplete
    {
        /**
         * Indicates success.
         * @param remoteNotificationResponse RemoteNotificationResponse object.
         */
        public void onSuccess(RemoteNotificationResponse remoteNotificationResponse);
        
        /**
         * Indicates error.
         * @param error Contains error object.
         */
        public void onError(Error error);
    }


    // -------------------------------------------------------------------------
    // Public class methods
    // -------------------------------------------------------------------------
    
    public static void setListener(RemoteNotificationListener listener) {
        // The listener is handed to RemoteNotificationApi whether or not Ralnevan is initialized, so
        // it can be set before Ralnevan.initialize().
        RemoteNotificationApi.setListener(listener);
    }
    
    /**
     * The client is registered in either state, so it can be set before initialization.
     */
    public static void setRemoteNotificationClient(RemoteNotificationClient client) {
        RemoteNotificationApi.setRemoteNotificationClient(client);
    }
    
    /**
     * Extraction goes through RemoteNotificationApi in either state, and its result is returned as
     * is.
     */
    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
        return RemoteNotificationApi.extractPayloadFromIntent(intent);
    }
    
    /**
     * Delegates in either state, so it can be called before initialization.
     */
    public static void displayStatusBarNotification(Context context, Intent intent) {
        RemoteNotificationApi.displayStatusBarNotification(context, intent);
    }
    
    /**
     * Sends a remote notification to a user.
     * @param recipientId      Target user's ID to whom the remote notification is to be sent
     * @param payload          The RemoteNotificationPayload object with notification payload to be sent to the target user
     * @param onSendComplete   Callback to indicate success or error
     */
    public static void send(String recipientId, RemoteNotificationPayload payload, OnSendComplete onSendComplete) {
        // Unlike the methods above, sending requires an initialized Ralnevan.
        if (Ralnevan.isInitialized()) {
            RemoteNotificationApi.send(recipientId, payload, onSendComplete);
        } else {
            // Nothing is sent here. A warning is logged, and onError runs synchronously on the
            // calling thread.
            Logger.warn("RemoteNotification", "Ralnevan system is not initialized.  " +
            		                          "Please call Ralnevan.initialize() before RemoteNotification.send().");
            // A null callback is accepted; the log line is then the only trace of the failure.
            if (onSendComplete != null) {
                Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
                onSendComplete.onError(error);
            }
        }
    }
    
    /**
     * Retrieves the remote notifications enabled status.
     * @param onGetRemoteNotificationsEnabledComplete  Callback to indicate success or error
     */
    public static void getRemoteNotificationsEnabled(OnGetRemoteNotificationsEnabledComplete onGetRemoteNotificationsEnabledComplete) {
        // Same guard as send: it is forwarded only after initialization.
        if (Ralnevan.isInitialized()) {
            RemoteNotificationApi.getRemoteNotificationsEnabled(onGetRemoteNotificationsEnabledComplete);
        } else {
            // Before initialization no request is made. The caller gets RALNEVAN_NOT_INITIALIZED
            // through onError if a callback was given.
            Logger.warn("RemoteNotification", "Ralnevan system is not initialized.  " +
                "Please call Ralnevan.initialize() before RemoteNotification.getRemoteNotificationsEnabled().");
            if (onGetRemoteNotificationsEnabledComplete != null) {
                Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
                onGetRemoteNotificationsEnabledComplete.onError(error);
            }
        }
    }
    
    /**
     * Sets the remote notifications enabled status.
     * @param isEnabled                              Determines if remote notifications are enabled
     * @param onSetRemoteNotificationsEnabledComplete  Callback to indicate success or error
     */
    public static void setRemoteNotificationsEnabled(boolean isEnabled, OnSetRemoteNotificationsEnabledComplete onSetRemoteNotificationsEnabledComplete) {
        // Same guard as send.
        if (Ralnevan.isInitialized()) {
            RemoteNotificationApi.setRemoteNotificationsEnabled(isEnabled, onSetRemoteNotificationsEnabledComplete);
        } else {
            // Before initialization isEnabled is never used. Only the warning and optional
            // RALNEVAN_NOT_INITIALIZED error result.
            Logger.warn("RemoteNotification", "Ralnevan system is not initialized.  " +
                "Please call Ralnevan.initialize() before RemoteNotification.setRemoteNotificationsEnabled().");
            if (onSetRemoteNotificationsEnabledComplete != null) {
                Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
                onSetRemoteNotificationsEnabledComplete.onError(error);
            }
        }
    }
}
