/*
 * Completes JaxRs transactions through the async marker path only when the resource method takes
 * an AsyncResponse parameter marked Suspended and the JaxRs completion interceptor is applied;
 * otherwise the end callback just logs and returns. getAsyncPayload finds that argument by
 * rebuilding parameter types from the instrumented method's descriptor and reading parameter
 * annotations reflectively through JaxRsUtil. Begin handling is inherited from the base marker
 * interceptor, and shouldPassParamsToOnMethodBegin always returns true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * To enable JaxRs Transaction to support async transaction, which is applicable for transactions with param values having Async Response object
 * Entry interceptor for async transaction for JaxRs plugin
 */
@Singleton
public class JaxRsAsyncMarkerInterceptor extends AAsyncEntryMarkerInterceptor
{
    private static final String NAME = "com.fenvetra.JaxRsAsyncMarkerInterceptor";

    private static final String DESCRIPTION = "entry.webservice.JaxRsAsyncMarkerInterceptor";

    private static final int ID = FastInterceptorClassRegistry.Id.JaxRsAsyncMarkerInterceptor.ordinal();

    /**
     * This class's own logger, passed into the JaxRsUtil helpers so their debug output appears
     * under it.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jaxrs.JaxRsAsyncMarkerInterceptor");

    @Inject
    public JaxRsAsyncMarkerInterceptor(final AsyncConfiguration asyncConfiguration, final AsyncPayloadContextMap asyncPayloadContextMap,
            final AsyncTransactionUtil transactionUtil, final ThreadLocalManager threadLocalManager)
    {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
    }

    @Override
    public void onMethodEndTracked(final Object state, final Object invokedObject, final String className, final String methodName,
            final Object[] paramValues, final Throwable thrownException, final Object returnValue, final int transformationId)
    {

        // The completion-interceptor check comes first, so the reflective parameter scan is
        // skipped when it is false. Both conditions must hold for the superclass end handling to
        // run at all.
        if (JaxRsCompletionInterceptor.isJaxRsCompletionInterceptorApplied() && getAsyncPayload(invokedObject, methodName, paramValues, transformationId) != null)
        {
            //complete the transaction
            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        }
        else
        {
            logger.debug("Transaction is marked as sync as the method params does not have Async Response object with Suspended annotation, returning ...");
        }
    }

    public int getInterceptorId()
    {
        return ID;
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

    /**
     * Returns the AsyncResponse argument itself, or null when no such parameter carries a
     * Suspended annotation or the method cannot be found reflectively.
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues, int transformationId)
    {
        Class[] paramType = JaxRsUtil.getMethodParamType(invokedObject, transformationId, logger);
        // Parameter types come from the descriptor, not from runtime argument classes, so a null
        // argument still has a known type.
        return JaxRsUtil.getAsyncPayloadInMethodParams(invokedObject, methodName, paramType, paramValues, logger);
    }

    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

}
