/*
 * Runs each instrumented outgoing call through two hooks: begin asks the subclass for an exit call
 * and, if the subclass correlates at begin, writes headers; end may correlate too, then measures
 * the time since the exit call started and adds a snapshot to the current transaction. The exit
 * call that begin returns is the only state carried over to end. The monitor and the trace
 * configuration are fixed for each instance, taken either from the service's static getters or
 * from explicit arguments. Subclasses supply the exit call, the backend resolver, the header
 * writers and the flags; the base sets the order of these steps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Base of the exit interceptors (calls out of the application). At begin, while a business
 * transaction (BT) runs on the thread, it makes the exit call and puts the correlation header and,
 * with trace propagation on, a child of the BT's W3C trace context on the outgoing request; at end
 * it resolves the backend, fills the snapshot exit call and adds it to the BT.
 */
public abstract class AFastTransactionExitPointInterceptor extends AInterceptor
{
    /**
     * Read on every begin and every end for the thread's current transaction, its BT context and
     * its request context.
     */
    protected final ITransactionMonitor txMonitor;
    protected final OtelSdk otelSdk = new OtelSdk();
    /**
     * May be null; propagate() then skips trace context propagation.
     */
    private final TraceContextConfiguration traceContextConfiguration;

    /**
     * Takes the monitor and the trace configuration of the transaction monitoring service.
     */
    protected AFastTransactionExitPointInterceptor()
    {
        // Both values are read once, here; an interceptor made before any service exists holds
        // nulls, and a later service does not change them.
        this(new AFTEPConstructorArgs(TransactionMonitoringService.getTransactionMonitor(),
                TransactionMonitoringService.getTraceContextConfiguration()));
    }

    /**
     * For callers that supply the monitor and the trace configuration instead of reading them from
     * the service.
     */
    protected AFastTransactionExitPointInterceptor(AFTEPConstructorArgs args)
    {
        this.txMonitor = args.txMonitor;
        this.traceContextConfiguration = args.traceContextConfiguration;
    }

    /**
     * @return the exit call, the state onMethodEndTracked gets; null without a BT or an exit call
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // Without a transaction on this thread the call is not tracked at all: the null state
        // makes onMethodEndTracked return at once.
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (ctc == null)
        {
            return null;
        }
        IBTContext btContext = txMonitor.getBTContext();
        // The subclass may return null; then no headers are written and the end hook does nothing.
        CurrentExitCall exitCall = createCurrentExitCall(btContext, this, invokedObject, className, methodName,
                paramValues, transformationId);
        // Correlation at begin needs an exit call, and headers written here are on the request
        // before the call proceeds.
        if (exitCall != null && isTransactionCorrelationOnMethodBegin(transformationId))
        {
            propagate(invokedObject, className, methodName, paramValues, null, null, ctc, btContext, transformationId);
        }
        return exitCall;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        // The transaction is read again at end rather than carried from begin; if the thread has
        // none by then, no snapshot is added.
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (state == null || ctc == null)
        {
            return;
        }
        // Correlation at end also gives the subclass the thrown exception and the return value.
        if (isTransactionCorrelationOnMethodEnd(transformationId))
        {
            propagate(invokedObject, className, methodName, paramValues, thrownException, returnValue, ctc,
                    txMonitor.getBTContext(), transformationId);
        }
        CurrentExitCall exitCall = (CurrentExitCall) state;
        // Elapsed time in ClockUtils units, cut to int: a start of 1000 and a current time of 1250
        // give 250; a span past the int range wraps.
        int timeTaken = (int) (ClockUtils.getCurrentTime() - exitCall.getStartTime());
        // Built only when the call threw, from the exception's toString().
        IErrorObject error = thrownException == null ? null : new ErrorObject(thrownException.toString());
        // The exit-call tracker is passed as null, so getBackendResolver receives null for it;
        // isDBCall is false.
        ctc.addExitCall(populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue,
                ctc, txMonitor.getCurrentRequestContext(), null, exitCall, false, timeTaken, error, ADLevel.DEBUG));
    }

    private void propagate(Object invokedObject, String className, String methodName, Object[] paramValues,
                           Throwable thrownException, Object returnValue, ICurrentTransactionContext ctc,
                           IBTContext btContext, int transformationId)
    {
        // The correlation header goes on first, then the trace context, both onto the same
        // outgoing request.
        propagateTransactionContext(invokedObject, className, methodName, paramValues, thrownException, returnValue, ctc,
                transformationId);
        // The BT's trace context is the parent; the exit gets a child with a new span id and the
        // same tracestate.
        TraceContext traceContext = btContext.getTraceContext();
        if (traceContext != null && traceContextConfiguration != null && traceContextConfiguration.isPropagationEnabled())
        {
            // If the parent traceparent does not have four dash-separated parts, childTraceparent
            // returns null and that null is passed on as the child's traceparent.
            propagateTraceContext(invokedObject, paramValues, thrownException, returnValue,
                    new TraceContext(childTraceparent(traceContext.getTraceparent()), traceContext.getTracestate()));
        }
    }

    /**
     * @return traceparent ("VERSION-TRACEID-SPANID-FLAGS") with a new span id, or null when it is not
     *         of that form
     */
    static String childTraceparent(String traceparent)
    {
        // A null traceparent becomes zero parts, so null and malformed input both return null.
        String[] parts = traceparent == null ? new String[0] : traceparent.split("-");
        // "00-aaaa-bbbb-01" splits into four parts; "00-aaaa-bbbb-" gives three, because split
        // drops trailing empty strings, and so returns null.
        if (parts.length != 4)
        {
            return null;
        }
        // nextLong(1, Long.MAX_VALUE) is positive and never zero, so %016x gives 16 zero-padded
        // hex digits, never the all-zero span id W3C Trace Context rules out; for example, 255
        // gives 00000000000000ff.
        String spanId = String.format("%016x", ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
        // The version, the trace id and the flags are kept as they were; only the span id is
        // replaced.
        return parts[0] + "-" + parts[1] + "-" + spanId + "-" + parts[3];
    }

    /**
     * Makes the snapshot exit call: the backend, the call's details and, where this interceptor
     * reports them, the response time and the error.
     */
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                ICurrentTransactionContext context, ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
                                                boolean isDBCall, int timeTaken, IErrorObject errorObject,
                                                ADLevel logLevel)
    {
        // The resolver gets the exit-call tracker and the exit call, and names the backend from
        // the exit call.
        IFastBackendResolver resolver = getBackendResolver(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, exitCallTracker, currentExitCall);
        // The type comes from the exit call, not from getExitPointType().
        SnapshotExitCall snapshot = new SnapshotExitCall(currentExitCall.getExitPointType(),
                resolver.getBackendName(currentExitCall));
        // Details are added before the time and the error, through the subclass.
        addBackendCallDetailsForSnapshot(currentExitCall, invokedObject, className, methodName, paramValues,
                thrownException, returnValue, snapshot);
        // Interceptors that do not report them leave the time and the error at the snapshot's
        // defaults.
        if (isResponseTimeAndErrorReporter())
        {
            snapshot.setTimeTaken(timeTaken);
            // Only the error's summary is kept; with no error it is set to null.
            snapshot.setErrorDetail(errorObject == null ? null : errorObject.getSummary());
        }
        return snapshot;
    }

    /**
     * @return the HTTP method of the call; not known at this level, so null
     */
    protected String getHttpMethod(Object invokedObject, Object[] paramValues)
    {
        return null;
    }

    protected boolean isAsync()
    {
        return false;
    }

    public boolean isOpenTelemetrySupportedForFramework()
    {
        return false;
    }

    /**
     * @return null: only frameworks with OpenTelemetry support give a propagator
     */
    protected OtelPropagator<Object> provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues,
                                                                  Object returnValue)
    {
        return null;
    }

    /**
     * Exit interceptors read the call's arguments at begin.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    protected abstract String generateSpanNameFromExitCall(CurrentExitCall currentExitCall);

    protected abstract List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues,
                                                                                CurrentExitCall currentExitCall);

    /**
     * Puts the correlation header of context on the outgoing request.
     */
    protected abstract void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                                        Object[] paramValues, Throwable thrownException,
                                                        Object returnValue, ICurrentTransactionContext context,
                                                        int transformationId);

    /**
     * Puts traceContext (already the exit's child context) on the outgoing request.
     */
    protected abstract void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                                  Object returnValue, TraceContext traceContext);

    /**
     * Fills exitCallDetail in place; called from populateSnapshot before the time and the error
     * are set.
     */
    protected abstract void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
                                                             String className, String methodName, Object[] paramValues,
                                                             Throwable thrownException, Object returnValue,
                                                             SnapshotExitCall exitCallDetail);

    /**
     * @return the exit call, or null when the call makes none
     */
    protected abstract CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                             AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                             Object invokedObject, String className, String methodName,
                                                             Object[] paramValues, int transformationId);

    /**
     * Called from onMethodEndTracked, context is null.
     */
    protected abstract IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                               Object[] paramValues, Throwable thrownException,
                                                               Object returnValue, IRequestDataStore context,
                                                               CurrentExitCall exitCall);

    protected abstract TransactionExitPointType getExitPointType();

    protected abstract boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall);

    protected abstract boolean isMetricsReporter();

    protected abstract boolean isResponseTimeAndErrorReporter();

    /**
     * Asked for each transformation id, so one interceptor can correlate at begin for one rule and
     * at end for another.
     */
    protected abstract boolean isTransactionCorrelationOnMethodBegin(int transformationId);

    /**
     * If both this and the begin check return true for an id, propagation runs twice for the same
     * call.
     */
    protected abstract boolean isTransactionCorrelationOnMethodEnd(int transformationId);
}
