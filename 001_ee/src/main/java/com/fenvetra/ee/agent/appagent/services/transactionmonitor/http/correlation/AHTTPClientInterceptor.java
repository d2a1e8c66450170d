/*
 * Base interceptor for HTTP clients whose invoked object exposes getDefaultHeaders and
 * setDefaultHeaders, all called by reflection. The carrier is the invoked object itself, provided
 * getDefaultHeaders can be called on it. The correlation value comes from a correlator owned by
 * each interceptor instance. Every reflection failure is logged and swallowed, so header
 * propagation can fail without affecting the client call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import javax.annotation.Nullable;

/**
 * The carrier is the connection. A header is added by replacing its default-header array with a
 * copy that is one element longer.
 */
public abstract class AHTTPClientInterceptor extends AHTTPCorrelationInterceptor
{
    private static final String NAME = "com.fenvetra.tm.AHTTPClientInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger(NAME);

    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();

    protected AHTTPClientInterceptor(SensitiveDataScrubber sensitiveDataScrubber)
    {
        super(sensitiveDataScrubber);
    }

    /**
     * Ignores the arguments and return value. A null result tells the base class to skip
     * propagation.
     */
    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue)
    {
        // Reflection failures are swallowed so they don't propagate into the instrumented code
        try {
            // The lookup checks that the invoked object has default headers.
            ReflectionUtility.invokeMethod(invokedObject, "getDefaultHeaders");
            return invokedObject;
        } catch (ReflectionException e) {
            // Only failures not flagged as cached are logged, which keeps repeated lookups on the
            // same class from flooding the log.
            if (! e.isCached()) {
                logger.warn("Unexpected ReflectionException when updating headers", e);
            }
            return null;
        }
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        return txCorrelator.getCorrelationHeader(context);
    }

    @Override
    protected void setHttpHeader(Object carrier, String headerName, String headerValue) {
        try {
            Object[] nvPairArr = (Object[]) ReflectionUtility.invokeMethod(carrier, "getDefaultHeaders");

            // The element type is taken from the runtime array, so the new pair matches whatever
            // type the client uses. For example, with 2 existing headers, the new array has length
            // 3, the old pairs are copied to indexes 0 and 1, and the new pair goes at index 2.
            Class cls = nvPairArr.getClass().getComponentType();
            Object[] newNvPairArr = (Object[]) Array.newInstance(cls, nvPairArr.length + 1);
            if (nvPairArr.length > 0)
            {
                System.arraycopy(nvPairArr, 0, newNvPairArr, 0, nvPairArr.length);
            }

            // Requires the element type to have a public constructor taking (String, String);
            // otherwise the exception is caught below and no header is added.
            Constructor ctor = cls.getConstructor(new Class[] {String.class, String.class});
            newNvPairArr[nvPairArr.length] = ctor.newInstance(new Object[] {headerName, headerValue});

            // The setter is looked up with the array's own class as its parameter type.
            ReflectionUtility.invokeMethod(carrier, "setDefaultHeaders", new Class[]{newNvPairArr.getClass()}, new Object[]{newNvPairArr});
        } catch (ReflectionException e) {
            if (! e.isCached()) {
                logger.warn("Unexpected ReflectionException when propagating correlation header", e);
            }
        } catch (Exception e) {
            logger.warn("Unexpected exception when propagating correlation header", e);
        }
    }
}
