package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** The Android 14+ foreground start of WakeService, with the special-use type the manifest declares. */
public abstract class c0_2 {
    public static void q(Service service, Notification notification) {
        service.startForeground(4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
