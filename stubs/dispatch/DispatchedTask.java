// Stand-in for the Kotlin coroutines runtime's internals (coroutine/); nothing in this app creates it.
package dispatch;

public class DispatchedTask {
    public void release() {
    }
}
