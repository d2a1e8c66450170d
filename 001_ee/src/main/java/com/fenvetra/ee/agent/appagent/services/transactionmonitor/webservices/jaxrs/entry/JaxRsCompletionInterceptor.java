package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorConstants;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

/**
 * On an AsyncResponse implementation's resume: when it returns, the BT the resource method handed
 * to that AsyncResponse (see JaxRsAsyncMarkerInterceptor) ends.
 */
public class JaxRsCompletionInterceptor extends AInterceptor
{
    private static final int ID = FastInterceptorClassRegistry.Id.JaxRsCompletionInterceptor.ordinal();

    private static volatile boolean applied;

    private final AsyncTransactionUtil transactionUtil;

    public JaxRsCompletionInterceptor(AsyncTransactionUtil transactionUtil)
    {
        this.transactionUtil = transactionUtil;
    }

    /**
     * @return true once the rule of this interceptor is applied; before, an async BT would never end
     */
    static boolean isJaxRsCompletionInterceptorApplied()
    {
        return applied;
    }

    public static void setJaxRsCompletionInterceptorApplied()
    {
        applied = true;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        transactionUtil.finish(invokedObject, false);
    }

    public int getInterceptorId()
    {
        return ID;
    }

    public String getName()
    {
        return "com.fenvetra.JaxRsCompletionInterceptor";
    }

    public String getDescription()
    {
        return InterceptorConstants.WEBSERVICE_ENTRY_PREFIX + "JaxRsCompletionInterceptor";
    }
}
