// Stand-in for the Kotlin coroutines runtime's internals (coroutine/); nothing in this app creates it.
package coroutines;

public final class CoroutineContextKey {
    public static final CoroutineContextKey INSTANCE = new CoroutineContextKey();
}
