/*
 * Intercepts entry into a JAX-RS resource method so that incoming W3C trace context and
 * correlation headers are read from an injected HttpHeaders parameter before the base REST
 * interceptor begins the transaction. onMethodBeginTracked rebuilds the parameter types from the
 * transformation's method descriptor through JaxRsUtil and finds the HttpHeaders position; with
 * none, it defers straight to the superclass. Otherwise it runs setupTraceContext, then
 * setupCorrelationHeader, then merges the resulting correlation ownership flag into the
 * superclass's returned state. Payloads are taken from the thread's BT context cache and
 * re-initialised per call. getHeader supplies header reads for IBasicRequestReflector through the
 * same reflective getHeaderString call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.ARestServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsTransactionAcceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JaxRsAnnotationEntryInterceptor extends ARestServiceInterceptor implements IBasicRequestReflector
{
    /**
     * Ordinal of this interceptor's entry in the fast interceptor registry enum, returned by
     * getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JaxRsAnnotationEntryInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.JaxRsAnnotationEntryInterceptor";

    private static final String DESCRIPTION = "entry.webservice.jaxrs.Annotation";

    private final ThreadLocalManager threadLocalManager;

    private final TransactionMonitor txMonitor;

    /**
     * Gates all traceparent/tracestate reading in setupTraceContext.
     */
    private final TraceContextConfiguration traceContextConfiguration;
    /**
     * Set of JaxRs HTTP method annotations against which method annotations are searched.
     */
    public static final HashSet<String> annotations = new HashSet<String>();
    /**
     * Filled once at class initialization with the seven jakarta.ws.rs verb annotation names;
     * being public and static, the one set is shared by every user of the class.
     */
    static
    {
        annotations.add("jakarta.ws.rs.GET");
        annotations.add("jakarta.ws.rs.POST");
        annotations.add("jakarta.ws.rs.DELETE");
        annotations.add("jakarta.ws.rs.PUT");
        annotations.add("jakarta.ws.rs.PATCH");
        annotations.add("jakarta.ws.rs.HEAD");
        annotations.add("jakarta.ws.rs.OPTIONS");
    }

    @Inject
    public JaxRsAnnotationEntryInterceptor(ATEPConstructorArgs args, JaxRsTransactionAcceptor jaxRsTransactionAcceptor, ThreadLocalManager threadLocalManager,
            TraceContextConfiguration traceContextConfiguration)
    {
        super(args, jaxRsTransactionAcceptor);
        this.threadLocalManager = threadLocalManager;
        this.traceContextConfiguration = traceContextConfiguration;
        // txMonitor comes from the same args object handed to the superclass constructor.
        this.txMonitor = args.getTransactionMonitor();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Starts false so that when no correlation is applied, the merged state records no
        // ownership.
        boolean ownsCrc = false;
        // Extract http header value from the method params
        Class[] paramType = JaxRsUtil.getMethodParamType(invokedObject, transformationId, logger);
        // A result of -1 means no parameter type matched HttpHeaders, so there is no object to
        // read headers from.
        int httpHeaderIndex = JaxRsUtil.checkHttpHeadersInParams(paramType, logger);
        if (httpHeaderIndex == -1)
        {
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }
        // paramValues[httpHeaderIndex] is the HttpHeaders argument found by type; both header
        // steps finish before the superclass begin call runs.
        setupTraceContext(paramValues, httpHeaderIndex);
        ownsCrc = setupCorrelationHeader(paramValues, httpHeaderIndex, ownsCrc);
        // Combines the superclass's state with ownsCrc into the single value returned to the
        // caller.
        return InterceptorStateUtils.mergeStatus(
                super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc
        );
    }

    /**
     * Reads headers only when propagation is enabled and the current BT context has no trace
     * context or an empty traceparent, so an existing traceparent is left in place. tracestate is
     * fetched only after a non-empty traceparent and is passed on even if null or empty.
     * Reflection failures are swallowed, leaving the trace context untouched.
     */
    protected void setupTraceContext(Object[] paramValues, int httpHeaderIndex)
    {
        try
        {
            if (traceContextConfiguration.isPropagationEnabled())
            {
                TraceContext ctx = threadLocalManager.heavyDutyExtractOrCreateBTContext().getTraceContext();
                if (ctx == null || StringOperations.isEmpty(ctx.getTraceparent()))
                {
                    String traceparentHeader = null;
                    // getHeaderString is invoked reflectively with one String argument on the
                    // HttpHeaders object.
                    traceparentHeader = (String) ReflectionUtility.invokeMethod(paramValues[httpHeaderIndex], "getHeaderString", Types.STRING_CLASS_ARRAY,
                            new Object[] { "traceparent" });
                    if (StringOperations.isNotEmpty(traceparentHeader))
                    {
                        String tracestateHeader = null;
                        tracestateHeader = (String) ReflectionUtility.invokeMethod(paramValues[httpHeaderIndex], "getHeaderString", Types.STRING_CLASS_ARRAY,
                                new Object[] { "tracestate" });
                        txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                    }
                }
            }
        }
        catch (ReflectionException e)
        {
            // Logged only when the exception is not a cached one; either way nothing propagates to
            // the intercepted method.
            if (!e.isCached())
            {
                logger.debugParams("Error in extracting headers from method params : ", e);
            }
        }
    }

    /**
     * Unlike setupTraceContext, a reflection failure here is rethrown wrapped in a
     * RuntimeException, so callers see it; a missing header yields whatever getHeaderString
     * returns.
     */
    @Override
    public String getHeader(Object object, String headerName)
    {
        String correlationHeader = null;
        try
        {
            correlationHeader = (String) ReflectionUtility.invokeMethod(object, "getHeaderString", Types.STRING_CLASS_ARRAY, new Object[] { headerName });
        }
        catch (ReflectionException e)
        {
            throw new RuntimeException(e);
        }
        logger.debugParams("Read correlation header: {}", correlationHeader);
        return correlationHeader;
    }

    /**
     * Returns the incoming ownsCrc unchanged unless the context has no singularity header and the
     * request carries a non-empty one, in which case it returns what setUpCorrelation reports.
     * Example: a context already holding a singularity header returns the caller's false and the
     * request headers are never read. getHttpCorrelation is not defined in this class.
     */
    protected boolean setupCorrelationHeader(Object[] paramValues, int httpHeaderIndex, boolean ownsCrc)
    {
        CorrelationHeaders headers = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCorrelationHeaders();
        if (StringOperations.isEmpty(headers.getSingularityHeader()))
        {
            headers = getHttpCorrelation(paramValues[httpHeaderIndex]);
            if (StringOperations.isNotEmpty(headers.getSingularityHeader()))
            {
                ownsCrc = txMonitor.setUpCorrelation(headers);
            }
        }
        return ownsCrc;
    }

    @Override
    protected AMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId)
    {
        // The cached payload object is reused and re-initialised with this call's arguments.
        JaxRsBasicPayload payload = getRestPayload();
        return payload.init(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected JaxRsBasicPayload getRestPayload()
    {
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        // The cast relies on the cache returning an instance of the requested JaxRsBasicPayload
        // class.
        return (JaxRsBasicPayload) btContext.getCachedPayloadInstance(JaxRsBasicPayload.class);
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    public int getInterceptorId()
    {
        return ID;
    }
}
