package app.shell;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import shell.PlayerEventListener;
import shell.VideoStatusBus;

/**
 * Static holders. Weak references let a tracked activity be garbage collected once it is
 * destroyed.
 */
public abstract class ActivityTracker {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static WeakReference createdActivity = new WeakReference<>(null);
    public static WeakReference currentActivity = new WeakReference<>(null);

    /** Holds the player screen as the current activity, which AGNative.stop() finishes. */
    public static synchronized void track(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /** Forgets the activity, only if it is still the one held. */
    public static synchronized void clear(Activity activity) {
        // The identity check stops a late clear() from an old activity dropping a newer one
        // tracked since.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    /** Hands one player event to the page's listener on the main thread. */
    public static void dispatchJsonOnMain(String json) {
        mainHandler.post(() -> {
            PlayerEventListener listener;
            // Reads the listener under VideoStatusBus's class lock. With no listener set, the
            // event is dropped.
            synchronized (VideoStatusBus.class) {
                listener = VideoStatusBus.listener.get();
            }
            if (listener != null) {
                listener.onControlEvent(json);
            }
        });
    }
}
