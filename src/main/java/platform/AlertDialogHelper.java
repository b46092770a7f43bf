package platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.lang.SDKException;

/**
 * Shows the SDK's two-button confirmation dialogs.
 */
public class AlertDialogHelper {

    /**
     * Shows the dialog on the current activity; may be called from any thread.
     *
     * @throws SDKException when there is no current activity to show it on
     */
    public void showConfirmDialog(String title, String message, String positive, String negative,
                                  DialogInterface.OnClickListener listener) throws SDKException {
        Activity activity = ActivityStorage.getInstance().getCurrentActivity();
        if (activity == null) {
            throw new SDKException("no activity to show the dialog on: " + title);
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
