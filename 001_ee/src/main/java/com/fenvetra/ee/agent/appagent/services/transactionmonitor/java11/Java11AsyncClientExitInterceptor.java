/*
 * Exit interceptor for the Java 11 HTTP client that injects correlation headers into outgoing
 * requests and reports them as exit calls, choosing synchronous or asynchronous handling each time
 * from Java11ClientReflectorUtils.isSyncClientExit on the transaction monitor. The request is read
 * reflectively from the intercepted object's "request" field and serves as host source, header
 * carrier and OpenTelemetry propagation target, with headers written through the reflector
 * utility. Async calls get a correlation header carrying the caller chain with the registered
 * async exit ADD id and extra async snapshot properties. Sync calls get a plain header and act as
 * the response-time and error reporter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Java11AsyncClientExitInterceptor extends AHTTPCorrelationInterceptor {

    private static final String INTERCEPTOR = "Java11AsyncClientExitInterceptor";
    private static final String NAME = "com.fenvetra.java11." + INTERCEPTOR;
    private static final String DESC = "exit.http.Java11AsyncClientExitInterceptor";
    /**
     * Taken from the enum entry's ordinal, so reordering the registry enum changes this
     * interceptor's id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Java11AsyncClientExitInterceptor.ordinal();
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.async.java11.client." + NAME);

    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Looked up once at construction from the registry; the same registration info is used
     * whenever the ADD id is fetched.
     */
    private final ADDRegistrationInfo java11AsyncClientADDRegInfo;
    private final Java11ClientReflectorUtils java11ClientReflectorUtils;

    @Inject
    public Java11AsyncClientExitInterceptor(TxCorrelator txCorrelator,
            AsyncExitADDRegistrar exitADDRegistrar,
            AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
            Java11ClientReflectorUtils java11ClientReflectorUtils, SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.java11AsyncClientADDRegInfo = asyncExitADDRegInfoRegistry.getJava11AsyncClientADDRegInfo();
        this.java11ClientReflectorUtils = java11ClientReflectorUtils;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Fetches the registered ADD id or queues registration; when the id is still null, async
        // exit information is removed from the monitor before the base class starts tracking the
        // call.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(java11AsyncClientADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);

    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Host and port are resolved at method begin, so the request field must already be
        // populated when the intercepted call starts.
        return true;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // A failed field read yields null, which is passed on to getHttpHost unchanged.
        final Object request = getRequest(invokedObject, "request");
        return java11ClientReflectorUtils.getHttpHost(request);
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // The same request object that supplies the host also receives the correlation headers.
        return getRequest(invokedObject, "request");
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        // Fetched again here because registration may have completed since method begin.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(java11AsyncClientADDRegInfo);
        // The caller chain is built on every call but used only on the async branch.
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        String transactionHeader;
        if (java11ClientReflectorUtils.isSyncClientExit(txMonitor)) {
            // If its sync call, we don't add caller info to the header
            transactionHeader = txCorrelator.getCorrelationHeader(context, false);
        } else {
            // If its async call, we add caller info to the singularity header
            transactionHeader = txCorrelator.getCorrelationHeader(context, chain);
        }
        return transactionHeader;
    }

    @Override
    protected void setHttpHeader(Object carrier, String headerName, String headerValue) {
        java11ClientReflectorUtils.addHeaderToRequest(carrier, headerName, headerValue);
    }

    /**
     * Returns null when the field cannot be read; only failures not marked as cached are logged,
     * so a repeated failure is not logged again.
     */
    private Object getRequest(Object object, String fieldName) {
        Object request = null;
        try {
            request = ReflectionUtility.getField(object, fieldName);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Error getting request: ", e);
            }
        }
        return request;
    }

    @Override
    protected boolean isAsync() {
        // Always the inverse of isResponseTimeAndErrorReporter, so an exit is either async or the
        // reporter of response time and errors, never both.
        return !java11ClientReflectorUtils.isSyncClientExit(txMonitor);
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return java11ClientReflectorUtils.isSyncClientExit(txMonitor);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
                                                ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker,
                                                CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken,
                                                IErrorObject errorObject, ADLevel logLevel) {

        // The base snapshot is built first; async calls then get extra properties through
        // AsyncExitPointUtil, while sync calls return it unchanged.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall,
                timeTaken, errorObject, logLevel);

        if (java11ClientReflectorUtils.isSyncClientExit(txMonitor)) {
            // If sync, we report it same as non async exit call
            return snapshotExitCall;
        } else {
            // For async, we add additional async exit properties
            return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
        }
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator<Object> provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {
        final Object request = getRequest(invokedObject, "request");
        // The propagator wraps the reflectively read request, which is null if the field read
        // failed.
        return new Java11AsyncHttpRequestOtelPropagator(request, java11ClientReflectorUtils);
    }
}
