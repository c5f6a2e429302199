package shell;

import java.lang.ref.WeakReference;

/** Where player events go: the listener the live MainActivity set, never null itself. */
public abstract class VideoStatusBus {
    /**
     * It starts as an empty reference, so get() returns null until a listener is set, and again
     * once that listener is collected.
     */
    public static WeakReference<PlayerEventListener> listener = new WeakReference<>(null);
}
