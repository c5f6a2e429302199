// Stand-in for androidx.core's internal activity recreator (InstallPermissionTask's default branch); nothing in this app creates it.
package compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Each callback is empty here, unlike androidx.core's activity recreator callbacks, which track
 * the activity's start and destruction.
 */
public final class RecreateLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    public final Activity activity;

    public RecreateLifecycleCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
