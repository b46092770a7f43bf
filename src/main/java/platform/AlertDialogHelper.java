package platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.utils.Logger;

/**
 * Shows the SDK's two-button confirmation dialogs.
 */
public class AlertDialogHelper {

    /**
     * Shows the dialog on the current activity; may be called from any thread.
     */
    public void showConfirmDialog(String title, String message, String positive, String negative,
                                  DialogInterface.OnClickListener listener) {
        Activity activity = ActivityStorage.getInstance().getCurrentActivity();
        if (activity == null) {
            Logger.warn("AlertDialogHelper", "no activity to show the dialog on: " + title);
            return;
        }
        activity.runOnUiThread(new AlertDialogRunnable(this, activity, title, message, positive, negative, listener));
    }

    /**
     * Shows the dialog on the activity; called on its UI thread.
     */
    public void showConfirmDialog(Activity activity, String title, String message, String positive, String negative,
                                  DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .setCancelable(false)
                .show();
    }
}
