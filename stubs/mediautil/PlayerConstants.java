// Stand-in for media3's internal library constants (PayloadTask cases 16-18); nothing in this app creates it.
package mediautil;

import android.os.Build;

public final class PlayerConstants {
    public static final String DEVICE_INFO = Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER;
}
