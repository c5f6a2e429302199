// Stand-in for media3's internal network type observer (k_2 cases 22-23); nothing in this app creates it.
package mediautil;

import android.telephony.TelephonyCallback;

public final class DisplayInfoCallback extends TelephonyCallback {
    public final NetworkWatcher owner;

    public DisplayInfoCallback(NetworkWatcher owner) {
        this.owner = owner;
    }
}
