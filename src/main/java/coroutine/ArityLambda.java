package coroutine;

import coroutines.Continuation;

import runtime.ArityFunction;
import runtime.LambdaRenderer;

public abstract class ArityLambda extends ContinuationImpl implements ArityFunction {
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
        return this.completion == null ? LambdaRenderer.render(this) : super.toString();
    }
}
