package com.ralnevan.android.social.common;

import android.app.Activity;
import android.graphics.Rect;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.jp.social.common.ServiceApi;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.Logger;

import java.util.List;

/**
 * Interact with Ralnevan directly, by opening relevant dialogs.
 */
public final class Service
{
    // -------------------------------------------------------------------------
    // Interfaces
    // -------------------------------------------------------------------------
    
    /**
     * Callback interface for dialogs returned by Service APIs (other than openPlayerInviter)
     */
    public interface OnDialogComplete
    {
        
        /**
         * Called when the dialog is dismissed.
         */
        public void onDismiss();
    }
    
    /**
     * Callback interface for onInviteSent or onDismiss from {@link Service#openPlayerInviter}.
     */
    public interface OnPlayerInviterComplete 
    {
        /**
         * Indicates success.
         * 
         * @param userIds The List of users to successfully receive invite messages
         */
        public void onInviteSent(List<String> userIds);

        /**
         * Called when the dialog is dismissed.
         */
        public void onDismiss();
    }


    // -------------------------------------------------------------------------
    // Class methods
    // -------------------------------------------------------------------------

    /**
     * Open the user profile dialog.
     *
     * @param userId The user whose profile is opened
     * @param onDialogComplete Callback interface
     */
    public static void openUserProfile(String userId, OnDialogComplete onDialogComplete)
    {
        // Runs on the calling thread. Unlike openPlayerInviter, no switch to the UI thread happens
        // here.
        ServiceApi.openUserProfile(userId, onDialogComplete);
    }

    /**
     * Open Ralnevan Player Inviter dialog.
     * 
     * @param message The message to be prepopulated in to the invite
     * @param url The image URL provided in the invite
     * @param onPlayerInviterComplete Callback interface.
     */
    public static void openPlayerInviter(final String message, 
                                         final String url,
                                         final OnPlayerInviterComplete onPlayerInviterComplete) 
    {
        // Logs message and url as given; a null value prints as "null".
        Logger.info("Service", "openPlayerInviter: " + message + ", " + url + ")");
        
        // Requires a current activity, because the result is used directly to post the dialog.
        Activity act = ActivityStorage.getInstance().getCurrentActivity();
        // Posts the dialog to the UI thread, so this method can be called from any thread and may
        // return before the inviter appears. The parameters are final so the Runnable can capture
        // them.
        act.runOnUiThread( new Runnable() 
        {            
            @Override
            public void run()
            {            
                dispatchPlayerInviter(message, url, onPlayerInviterComplete);
            }
        });
    }
    
    /**
     * Helper method for showing Player Inviter, run on the UI thread.
     * @see #openPlayerInviter
     */
    private static void dispatchPlayerInviter(String message, String url,
                                              OnPlayerInviterComplete onPlayerInviterComplete) 
    {
        // Runs on the UI thread only when reached through openPlayerInviter.
        ServiceApi.openPlayerInviter(message, url, onPlayerInviterComplete);
    }
    
    /**
     * Open Ralnevan Bank dialog.
     * @param onDialogComplete Callback interface
     */
    public static void showBankUi(OnDialogComplete onDialogComplete) 
    {
        ServiceApi.showBankUi(onDialogComplete);
    }
    
    /**
     * Request the Balance Button instance by specifying the desired button size.
     * 
     * @param buttonSize Button size constraints
     * @return Balance Button object.
     */
    public static BalanceButton getBalanceButton(Rect buttonSize) 
    {
        return ServiceApi.getBalanceButton(buttonSize);
    }
    
    /**
     * Overload taking width and height as separate ints instead of a Rect.
     */
    public static BalanceButton getBalanceButton(int width, int height) 
    {
        return ServiceApi.getBalanceButton(width, height);
    }
    
    /**
     * Launch the apps dialog.
     * @param onDialogComplete Dialog complete callback
     */
    public static void launchPortalApp(OnDialogComplete onDialogComplete) 
    {
        ServiceApi.launchPortalApp(onDialogComplete);
    }
    
    /**
     * Open the Community UI; uses the same dialog launch as {@link #launchPortalApp}.
     * @param onDialogComplete Dialog complete callback
     */
    public static void showCommunityUI(OnDialogComplete onDialogComplete) 
    {
        // Any change to what launchPortalApp opens also changes what this method opens.
        ServiceApi.launchPortalApp(onDialogComplete);
    }
}
