/*
 * Starts MainActivity when a screen-on broadcast arrives and CrashReports.isAutoStart is true for
 * the context; any other action, or autostart off, makes onReceive return without starting
 * anything.
 */
package shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zendalio.app.MainActivity;

import app.shell.CrashReports;

/** Opens the app when the TV turns on, while autostart is on. */
public final class ScreenOnReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_SCREEN_ON.equals(intent.getAction()) || !CrashReports.isAutoStart(context)) {
            return;
        }
        Intent open = new Intent(context, MainActivity.class);
        // The receiver's context is not an activity, so starting one from it needs a new task.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(open);
    }
}
