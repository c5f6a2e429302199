/*
 * Uncaught-exception handler that first saves a crash report through CrashReports. It then passes
 * the error to the handler it replaced, or ends the process with killProcess and System.exit(10)
 * when there was none.
 */
package app.shell;

import android.content.Context;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        // Any failure while saving is swallowed so the crash still reaches the previous handler.
        try {
            CrashReports.recordCrash(this.context, thread, error);
        } catch (Throwable ignored) {
        }
        if (this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, error);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
