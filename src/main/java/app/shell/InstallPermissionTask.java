/*
 * Does one of two jobs chosen by kind. Kind 0 opens the screen where the user can let this app
 * install packages: the per-app unknown-sources page on API 26 and above, the security settings
 * below that, and the app's details page if that launch throws. Any other kind recreates the
 * activity. API 28 and above use a plain recreate. Below that it tries a reflective relaunch
 * through compat.HiddenApiState and falls back to a plain recreate whenever that path is
 * unavailable or fails.
 */
package app.shell;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

public final class InstallPermissionTask implements Runnable {
    public final int kind;
    public final Activity activity;

    public InstallPermissionTask(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    activity.startActivity(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName()))
                            : new Intent(Settings.ACTION_SECURITY_SETTINGS));
                } catch (Exception error) {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception fallbackError) {
                        Log.w("AGUpdater", "cannot open install permission settings", fallbackError);
                    }
                }
                return;
            default:
                // Nothing happens for an activity that is already finishing.
                if (!activity.isFinishing()) {
                    Handler handler = compat.HiddenApiState.mainHandler;
                    Method method = compat.HiddenApiState.relaunchMethod;
                    int sdkInt = Build.VERSION.SDK_INT;
                    if (sdkInt >= Build.VERSION_CODES.P) {
                        activity.recreate();
                    } else {
                        // The reflective path needs at least one of the two stop methods on every
                        // version. On API 26 and 27 it also needs the relaunch method, which is
                        // invoked directly there.
                        if ((sdkInt != Build.VERSION_CODES.O && sdkInt != Build.VERSION_CODES.O_MR1 || method != null)
                                && (compat.HiddenApiState.primaryStopMethod != null
                                        || compat.HiddenApiState.secondaryStopMethod != null)) {
                            try {
                                Object token = compat.HiddenApiState.tokenField.get(activity);
                                // A null token or null client record skips straight to the plain
                                // recreate at the end.
                                if (token != null) {
                                    Object clientRecord = compat.HiddenApiState.clientRecordField.get(activity);
                                    if (clientRecord != null) {
                                        Application application = activity.getApplication();
                                        compat.RecreateLifecycleCallback callback =
                                                new compat.RecreateLifecycleCallback(activity);
                                        // The lifecycle callback is registered before the relaunch
                                        // and is passed with the token to a kind 7 MessageRunnable
                                        // posted on the HiddenApiState handler.
                                        application.registerActivityLifecycleCallbacks(callback);
                                        handler.post(new tasks.MessageRunnable(7, callback, token));
                                        boolean oldApi = sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1;
                                        Throwable relaunchError = null;
                                        if (oldApi) {
                                            try {
                                                // On API 26 and 27 the relaunch method is called on
                                                // the client record with the token and fixed
                                                // placeholder arguments; the other versions below 28
                                                // call recreate.
                                                method.invoke(clientRecord, token, null, null, 0, false, null, null, false, false);
                                            } catch (Throwable error) {
                                                relaunchError = error;
                                            }
                                        } else {
                                            try {
                                                activity.recreate();
                                            } catch (Throwable error) {
                                                relaunchError = error;
                                            }
                                        }
                                        // Posted whether or not the relaunch succeeded, so the
                                        // kind 8 step with the application and callback follows
                                        // every attempt.
                                        handler.post(new tasks.MessageRunnable(8, application, callback));
                                        if (relaunchError != null) {
                                            // Rethrowing sends a failed relaunch into the outer
                                            // catch, which ends in the plain recreate.
                                            throw relaunchError;
                                        }
                                        return;
                                    }
                                }
                            } catch (Throwable error) {
                                // falls back to a plain recreate below
                            }
                        }
                        activity.recreate();
                    }
                }
                return;
        }
    }
}
