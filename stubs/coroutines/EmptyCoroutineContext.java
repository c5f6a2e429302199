// Stand-in for the Kotlin coroutines runtime's internals (coroutine/); nothing in this app creates it.
package coroutines;

public final class EmptyCoroutineContext implements CoroutineContext {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public CoroutineContextElement get(CoroutineContextKey key) {
        return null;
    }
}
