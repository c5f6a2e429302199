// Stand-in for Capacitor's internal logger (PayloadTask case 14); nothing in this app creates it.
package logging;

import android.util.Log;

public final class AppLogger {
    public static void error(String message, Exception exception) {
        Log.e("Capacitor", message, exception);
    }
}
