// Stand-in for the Kotlin coroutines runtime's internals (coroutine/); nothing in this app creates it.
package runtime;

public final class LambdaRenderer {
    public static String render(Object lambda) {
        return lambda.getClass().getName();
    }
}
