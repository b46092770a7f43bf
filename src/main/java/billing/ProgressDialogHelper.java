package billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.utils.Logger;

/**
 * Shows the purchase's progress. Every call may come from any thread: the work is posted to the
 * main thread.
 */
public class ProgressDialogHelper {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog dialog;

    /**
     * Shows a progress dialog with the message on the activity, or on the current activity when
     * it is null.
     */
    public void show(final String message, final Activity activity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity host = activity != null ? activity : ActivityStorage.getInstance().getCurrentActivity();
                if (host == null || host.isFinishing()) {
                    Logger.warn("ProgressDialogHelper", "no activity to show progress on: " + message);
                    return;
                }
                dismissNow();
                dialog = new ProgressDialog(host);
                dialog.setMessage(message);
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    public void dismiss() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissNow();
            }
        });
    }

    /**
     * Tells the user that purchasing can't start now.
     */
    public void showUnavailable() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityStorage.getInstance().getContext(),
                        "\u73fe\u5728\u8cfc\u5165\u3067\u304d\u307e\u305b\u3093\u3002\u3057\u3070\u3089\u304f\u3057\u3066\u304b\u3089\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void dismissNow() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
