// Stand-in for media3's internal network type observer (PayloadTask cases 22-23); nothing in this app creates it.
package mediautil;

import java.util.concurrent.Executor;

public final class NetworkWatcher {
    public final Executor executor = Runnable::run;
    public int networkType;

    public void updateType(int networkType) {
        this.networkType = networkType;
    }
}
