package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * A REST service entry point: at begin the call's payload is accepted as a business transaction
 * (BT) through the JAX-RS acceptor; at end the BT it started ends, unless it was handed on to an
 * async payload meanwhile.
 */
public abstract class ARestServiceInterceptor extends AInterceptor implements IBasicRequestReflector
{
    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jaxrs.ARestServiceInterceptor");

    private final TransactionMonitor transactionMonitor;
    private final JaxRsTransactionAcceptor acceptor;

    protected ARestServiceInterceptor(ATEPConstructorArgs args, JaxRsTransactionAcceptor acceptor)
    {
        this.transactionMonitor = args.getTransactionMonitor();
        this.acceptor = acceptor;
    }

    /**
     * @return the payload when it started a BT, else null
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId)
    {
        AMatchPointPayload payload = initPayLoad(transactionMonitor.getBTContext(), invokedObject, className, methodName,
                paramValues, transformationId);
        return acceptor.acceptAndIdentifyTransaction(payload, transformationId, null, null) ? payload : null;
    }

    /**
     * A BT handed on to an async payload left a new, empty BT context on this thread, so nothing
     * ends here then.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        if (state != null)
        {
            transactionMonitor.endTransaction();
        }
    }

    /**
     * The payload is read at begin, from the arguments.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    /**
     * @return the correlation the request carries, empty when none; never null
     */
    protected CorrelationHeaders getHttpCorrelation(Object request)
    {
        return CorrelationHeaders.create(getHeader(request, CorrelationHeaders.HEADER_NAME));
    }

    protected abstract AMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
            String methodName, Object[] paramValues, int transformationId);

    /**
     * @return the payload instance to fill for this call
     */
    protected abstract AMatchPointPayload getRestPayload();
}
