// Stand-in for the Kotlin coroutines runtime's internals (coroutine/); nothing in this app creates it.
package coroutines;

public interface Continuation {
    CoroutineContext getContext();
}
