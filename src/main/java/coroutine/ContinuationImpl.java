/*
 * Base continuation that carries a coroutine context and caches its intercepted continuation. On
 * completion, it releases any DispatchedTask held by that continuation and marks itself finished.
 * The one-argument constructor takes its context from the completion, and getContext requires that
 * context to be non-null.
 */
package coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.CompletedContinuation;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import dispatch.DispatchedTask;
import internal.AtomicContinuation;
import internal.SuspendedMarker;

public abstract class ContinuationImpl extends BaseContinuationImpl
{
    public final CoroutineContext   context;
    /**
     * Not serialized; releaseIntercepted sets it to CompletedContinuation.INSTANCE.
     */
    public       transient Continuation intercepted;

    public ContinuationImpl(final Continuation continuation, final CoroutineContext coroutineContext) { super(continuation); this.context = coroutineContext; }

    /**
     * A null completion leaves context null, so a later getContext call throws.
     */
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
        // Skipped when nothing was intercepted or interception returned this continuation itself.
        if (intercepted != null && intercepted != this)
        {
            final CoroutineContext.Element element = this.getContext().get(ContinuationInterceptor.Key);
            Intrinsics.checkNotNull(element);
            // The context must hold an interceptor
            final ContinuationInterceptor continuationInterceptor = (ContinuationInterceptor)element;
            // The cast assumes the intercepted continuation is an AtomicContinuation; any other
            // type throws ClassCastException.
            final AtomicContinuation atomicContinuation = (AtomicContinuation)intercepted;
            final AtomicReferenceFieldUpdater updater = AtomicContinuation.STATE;
            // Wait until the continuation is no longer marked busy
            while (updater.get(atomicContinuation) == SuspendedMarker.BUSY) { }
            // Read again after the spin so the settled state is used; only a DispatchedTask state
            // is released.
            final Object value = updater.get(atomicContinuation);

            final DispatchedTask dispatchedTask = value instanceof DispatchedTask ? (DispatchedTask)value : null;
            if (dispatchedTask != null)
            {
                dispatchedTask.release();
            }
        }
        this.intercepted = CompletedContinuation.INSTANCE;
    }

}
