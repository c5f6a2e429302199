package coroutine;

import coroutines.Continuation;
import coroutines.ContinuationInterceptor;
import coroutines.CoroutineContext;
import coroutines.CoroutineContextElement;
import coroutines.CoroutineContextKey;

import runtime.Intrinsics;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import dispatch.DispatchedTask;
import internal.AtomicContinuation;
import internal.SuspendedMarker;

public abstract class ContinuationImpl extends BaseContinuation
{
    public final CoroutineContext   context;
    public       transient Continuation intercepted;

    public ContinuationImpl(final Continuation continuation, final CoroutineContext coroutineContext) { super(continuation); this.context = coroutineContext; }

    public ContinuationImpl(final Continuation continuation) { this(continuation, continuation != null ? continuation.getContext() : null); }

    @Override public CoroutineContext getContext()
    {
        final CoroutineContext coroutineContext = this.context;
        Intrinsics.checkNotNull(coroutineContext);
        return coroutineContext;
    }

    @Override public void releaseIntercepted()
    {
        final Continuation intercepted = this.intercepted;
        if (intercepted != null && intercepted != this)
        {
            final CoroutineContextElement element = this.getContext().get(CoroutineContextKey.INSTANCE);
            Intrinsics.checkNotNull(element);
            // The context must hold an interceptor
            final ContinuationInterceptor continuationInterceptor = (ContinuationInterceptor)element;
            final AtomicContinuation atomicContinuation = (AtomicContinuation)intercepted;
            final AtomicReferenceFieldUpdater updater = AtomicContinuation.STATE;
            // Wait until the continuation is no longer marked busy
            while (updater.get(atomicContinuation) == SuspendedMarker.BUSY) { }
            final Object value = updater.get(atomicContinuation);

            final DispatchedTask dispatchedTask = value instanceof DispatchedTask ? (DispatchedTask)value : null;
            if (dispatchedTask != null)
            {
                dispatchedTask.release();
            }
        }
        this.intercepted = ReleasedContinuation.INSTANCE;
    }

}
