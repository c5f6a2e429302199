// Stand-in for media3's internal network type observer (PayloadTask cases 22-23); nothing in this app creates it.
package mediautil;

import android.telephony.TelephonyCallback;

public final class DisplayInfoCallback extends TelephonyCallback {
    public final NetworkWatcher owner;

    public DisplayInfoCallback(NetworkWatcher owner) {
        this.owner = owner;
    }
}
