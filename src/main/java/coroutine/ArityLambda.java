/*
 * Abstract base for suspend lambdas that fixes a parameter count at construction and reports it
 * through FunctionBase, on top of ContinuationImpl's context and interception handling.
 */
package coroutine;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Reflection;

public abstract class ArityLambda extends ContinuationImpl implements FunctionBase {
    /**
     * Set once in the constructor and returned as is by getArity.
     */
    public final int arity;

    public ArityLambda(int arity, Continuation completion) {
        super(completion);
        this.arity = arity;
    }

    @Override
    public final int getArity() {
        return arity;
    }

    // Without a completion the lambda is rendered instead of the default string
    @Override
    public final String toString() {
        return getCompletion() == null ? Reflection.renderLambdaToString(this) : super.toString();
    }
}
