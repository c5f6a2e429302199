// Stand-in for media3's internal wake lock manager task (PayloadTask cases 24-25); nothing in this app creates it.
package mediautil;

import events.Relay;

public final class WakeLockTask {
    public Relay relay;
}
