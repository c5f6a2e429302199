// Stand-in for the Kotlin coroutines runtime's internals (coroutine/); nothing in this app creates it.
package runtime;

public interface ArityFunction {
    int getArity();
}
