// Stand-in for the Kotlin coroutines runtime's internals (coroutine/); nothing in this app creates it.
package runtime;

public final class Intrinsics {
    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
