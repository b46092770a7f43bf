/*
 * Carries a confirmation dialog's arguments over to the UI thread. AlertDialogHelper creates it
 * with the activity it finds at call time and passes it to runOnUiThread; run hands everything
 * back to the helper's overload that takes the activity.
 */
package platform;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Shows a confirmation dialog on its activity when run on that activity's UI thread.
 */
public class AlertDialogRunnable implements Runnable {
    private final AlertDialogHelper helper;
    private final Activity activity;
    private final String title;
    private final String message;
    private final String positive;
    private final String negative;
    private final DialogInterface.OnClickListener listener;

    public AlertDialogRunnable(AlertDialogHelper helper, Activity activity, String title, String message,
                               String positive, String negative, DialogInterface.OnClickListener listener) {
        this.helper = helper;
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.positive = positive;
        this.negative = negative;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Shows on the activity captured when the dialog was asked for, even if another activity
        // has become current since.
        helper.showConfirmDialog(activity, title, message, positive, negative, listener);
    }
}
