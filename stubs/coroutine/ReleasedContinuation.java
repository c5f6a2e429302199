// Stand-in for the Kotlin coroutines runtime's internals (coroutine/); nothing in this app creates it.
package coroutine;

import coroutines.Continuation;
import coroutines.CoroutineContext;

public final class ReleasedContinuation implements Continuation {
    public static final ReleasedContinuation INSTANCE = new ReleasedContinuation();

    @Override
    public CoroutineContext getContext() {
        throw new IllegalStateException("This continuation is already complete");
    }
}
