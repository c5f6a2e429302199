package app.shell;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public abstract class ActivityTracker {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static WeakReference createdActivity = new WeakReference<>(null);
    public static WeakReference currentActivity = new WeakReference<>(null);
}
