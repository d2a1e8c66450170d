package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTContext;

/**
 * Marks an entry method as async when it is given an async payload (the object the response is
 * completed through): the BT running on the thread is handed to the payload, stays open when the
 * method returns and is ended by the payload's completion interceptor (see AsyncTransactionUtil).
 * Applied after the entry interceptor, so it begins after it and ends before it.
 */
public abstract class AAsyncEntryMarkerInterceptor extends AInterceptor
{
    private final AsyncPayloadContextMap asyncPayloadContextMap;
    private final AsyncTransactionUtil transactionUtil;
    private final ThreadLocalManager threadLocalManager;

    protected AAsyncEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
            AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager)
    {
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.transactionUtil = transactionUtil;
        this.threadLocalManager = threadLocalManager;
    }

    /**
     * Hands the running BT to the payload already here, so a completion that comes before the
     * method returns finds it.
     *
     * @return the payload, or null when there is none or no BT runs
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId)
    {
        BTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        if (btContext.getCurrentTransaction() == null)
        {
            return null;
        }
        Object payload = getAsyncPayload(invokedObject, methodName, paramValues, transformationId);
        if (payload != null)
        {
            asyncPayloadContextMap.put(payload, new AsyncTransactionContext(btContext));
        }
        return payload;
    }

    /**
     * The BT context goes on with the payload: this thread lets go of it instead of ending the BT,
     * unless the payload has completed already.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        if (state == null)
        {
            return;
        }
        threadLocalManager.removeBTContext();
        transactionUtil.finish(state, true);
    }

    /**
     * @return the object the method's response is completed through, or null when the call is
     *         synchronous
     */
    protected abstract Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues, int transformationId);
}
