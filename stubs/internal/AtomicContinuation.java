// Stand-in for the Kotlin coroutines runtime's internals (coroutine/); nothing in this app creates it.
package internal;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class AtomicContinuation {
    public static final AtomicReferenceFieldUpdater<AtomicContinuation, Object> STATE =
            AtomicReferenceFieldUpdater.newUpdater(AtomicContinuation.class, Object.class, "state");

    public volatile Object state;
}
