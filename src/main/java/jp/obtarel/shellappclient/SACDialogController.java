/*
 * Lazily created singleton through which dialogs are shown and dismissed. showDialog skips an
 * activity that is finishing, and dismissDialog ignores a null or hidden dialog, so callers need
 * no checks of their own.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.app.Dialog;

/**
 * ShellAppClient用のDialog Controller
 */
public class SACDialogController {
    private static SACDialogController sharedInstance = null;

    private SACDialogController() {
    }

    public static SACDialogController getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SACDialogController();
        }
        return sharedInstance;
    }

    public void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void showDialog(Dialog dialog, Activity activity) {
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
