/*
 * For kind 0, finishes the activity ActivityTracker currently holds unless it has been collected
 * or is already finishing; any other kind does nothing.
 */
package app.shell;

import android.app.Activity;

public final class FinishTask implements Runnable {
    public final int kind;

    public FinishTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Activity activity;
                // Locking the class matches the static synchronized track and clear, so this read
                // sees their latest write.
                synchronized (ActivityTracker.class) {
                    activity = (Activity) ActivityTracker.currentActivity.get();
                }
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
                return;
            }
            default:
                return;
        }
    }

}
