package com.zendalio.app;

import android.app.Application;
import android.content.Context;

import app.shell.CrashHandler;
import app.shell.CrashReports;

/**
 * App-wide {@link Application} that installs the native {@link CrashHandler}
 * as early as possible in the process lifecycle.
 */
public class AGApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Skip if the crash handler has already been installed.
        if (CrashReports.enabled) return;
        // Set before installing, so a repeated onCreate in this process installs no second
        // handler.
        CrashReports.enabled = true;

        // Falls back to this Application when no application context is available.
        Context ctx = getApplicationContext() != null ? getApplicationContext() : this;
        Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(ctx, previous));
    }
}
