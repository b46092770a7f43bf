package billing;

import java.util.TimerTask;

/**
 * Dismisses the helper's progress when it runs.
 */
public class ProgressTimeoutTask extends TimerTask {
    private final ProgressDialogHelper helper;

    public ProgressTimeoutTask(ProgressDialogHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        helper.dismiss();
    }
}
