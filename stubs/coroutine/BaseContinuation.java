// Stand-in for the Kotlin coroutines runtime's internals (coroutine/); nothing in this app creates it.
package coroutine;

import coroutines.Continuation;

public abstract class BaseContinuation implements Continuation {
    public final Continuation completion;

    public BaseContinuation(Continuation completion) {
        this.completion = completion;
    }

    public void releaseIntercepted() {
    }
}
