/*
 * Template for HTTP exit-call interceptors. At method begin, it builds an HTTP exit call from the
 * host and port a subclass resolves, and resolves the backend with the shared HTTP resolver. It
 * then writes a correlation header and trace-context headers onto a header carrier the subclass
 * supplies. Subclasses supply host lookup, the carrier and header writing, and may override the
 * correlation value. The same exit call also drives the span name, the span attributes and the
 * snapshot detail string. Metrics are reported, but response time and errors are not unless a
 * subclass overrides that.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AHTTPCorrelationInterceptor extends AFastTransactionExitPointInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.AHTTPCorrelationInterceptor");
    private final SensitiveDataScrubber sensitiveDataScrubber;

    public AHTTPCorrelationInterceptor(SensitiveDataScrubber sensitiveDataScrubber)
    {
        this.sensitiveDataScrubber = sensitiveDataScrubber;
    }

    public AHTTPCorrelationInterceptor(AFTEPConstructorArgs args,
                                       SensitiveDataScrubber sensitiveDataScrubber)
    {
        super(args);
        this.sensitiveDataScrubber = sensitiveDataScrubber;
    }

    /**
     * Returning null here means no exit call is created for the invocation.
     */
    abstract protected HTTPHost getHostAndPortInfo(Object invokedObject,
                                          String className, String methodName,
                                          Object[] paramValues);

    @Override
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        // For example, host "api.local" and port 8080 give "http:api.local_8080". Any other exit
        // call type gives an empty name.
        if(currentExitCall instanceof HTTPCurrentExitCall) {
            HTTPCurrentExitCall httpExitCall = (HTTPCurrentExitCall)currentExitCall;
            return "http:" +httpExitCall.getHost() + "_" +httpExitCall.getPort();
        }
        logger.debug("CurrentExitCall type mismatch. Failed to generate span name.");
        return "";
    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues, CurrentExitCall currentExitCall) {
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        if(currentExitCall instanceof HTTPCurrentExitCall) {
            HTTPCurrentExitCall httpExitCall = (HTTPCurrentExitCall)currentExitCall;
                attributes.add(otelSdk.createOtelSpanAttribute("net.peer.name", httpExitCall.getHost()));
                attributes.add(otelSdk.createOtelSpanAttribute("net.peer.port", httpExitCall.getPort()));
                attributes.add(otelSdk.createOtelSpanAttribute("http.url", httpExitCall.getUrl()));
                attributes.add(otelSdk.createOtelSpanAttribute("http.method", getHttpMethod(invokedObject, paramValues)));
        }
        return attributes;
    }

    /**
     * Returns reference to 'header carrier' implementation that basically represents list of name-value pairs in underlying HTTP library data model.
     * @param invokedObject invocation mThis
     * @param paramValues invocation params
     * @param returnValue invocation return value, can be null
     * @return {@link Object} - reference to 'header carrier' implementation or {@code null} if none is available.
     */
    @Nullable
    abstract protected Object getHeaderCarrier(@Nullable Object invokedObject, Object[] paramValues,  @Nullable Object returnValue);

    /**
     * Helper to call if correlation header is needed
     * @param context correlation context or {@code null}
     * @return correlation header value or an empty string
     */
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        // Default value; subclasses that correlate override it. The empty string is still written
        // as the header value by propagateTransactionContext.
        return "";
    }

    protected abstract void setHttpHeader(Object carrier, String headerName, String headerValue);

    @Override
    protected final void propagateTransactionContext(@Nullable Object invokedObject, String className,
                                               String methodName, Object[] paramValues, @Nullable Throwable thrownException, @Nullable Object returnValue, @Nullable ICurrentTransactionContext context, int transformationId) {
        // Final, so every subclass follows the same order: find the carrier, build the value, then
        // write it. A null carrier ends propagation with no header written.
        Object carrier = getHeaderCarrier(invokedObject, paramValues, returnValue);
        if (carrier == null) {
            logger.debug("Context propagation is not possible as header carrier is null.");
            return;
        }
        final String correlationHeader = produceCorrelationHeader(context);
        // The header is written even when the context is null, carrying whatever
        // produceCorrelationHeader returns for null.
        setHttpHeader(carrier, "singularityheader", correlationHeader);
    }

    @Override
    protected final void propagateTraceContext(@Nullable Object invokedObject, Object[] paramValues, @Nullable Throwable thrownException,
                                          @Nullable Object returnValue, TraceContext traceContext) {
        Object carrier = getHeaderCarrier(invokedObject, paramValues, returnValue);
        if (carrier == null) {
            logger.debug("Trace Context propagation is not possible as header carrier is null.");
            return;
        }

        // traceparent is required: without it, neither header is written. tracestate is optional,
        // so a null tracestate still leaves traceparent set.
        String traceparentHeader = traceContext.getTraceparent();
        if(traceparentHeader == null) {
            logger.debug("Trace Context propagation not possible as traceparent header is null.");
            return;
        }

        setHttpHeader(carrier, "traceparent", traceparentHeader);

        String tracestateHeader = traceContext.getTracestate();

        if(tracestateHeader == null) {
            logger.debug("Trace Context propagation not possible as tracestate header is null.");
            return;
        }

        setHttpHeader(carrier, "tracestate", tracestateHeader);
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues,
                                                    Throwable thrownException, Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {

        // The cast relies on the exit call having been built by createCurrentExitCall below.
        final HTTPHost hostAndPort = ((HTTPCurrentExitCall)currentExitCall).getHttpHost();
        if (logger.isDebugEnabled()) {
            logger.debug("In " + getClass().getSimpleName() + " backend resolved to " + hostAndPort);
        }

        // The host's display URL is scrubbed before it is stored as the snapshot detail.
        final String displayURL = sensitiveDataScrubber.scrubURL(hostAndPort.getDisplayURL());

        exitCallDetail.setDetailString(displayURL);
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject,
                                                    String className, String methodName, Object[] paramValues,
                                                    int transformationId)
    {
        // If the subclass cannot resolve a host, this returns null.
        final HTTPHost hostPortInfo = getHostAndPortInfo(invokedObject, className, methodName, paramValues);
        if(hostPortInfo == null)
            return null;
        return new HTTPCurrentExitCall(this, hostPortInfo);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException,
                                                      Object returnValue, IRequestDataStore context,
                                                      CurrentExitCall exitCall)
    {
        // Every HTTP interceptor shares one resolver instance.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // The host is resolved at method begin, matching createCurrentExitCall, which needs the
        // host to build the exit call.
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Correlation headers are written only at method begin, never at method end.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }
}
