// Stand-in for the Kotlin coroutines runtime's internals (coroutine/); nothing in this app creates it.
package internal;

public final class SuspendedMarker {
    public static final Object BUSY = new Object();
}
