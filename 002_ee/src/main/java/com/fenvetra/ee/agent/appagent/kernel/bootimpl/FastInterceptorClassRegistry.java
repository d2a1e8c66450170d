package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.util.logging.ILogger;

import java.util.Arrays;

/**
 * Dispatches the calls injected into instrumented methods to the interceptor registered for their
 * transformation id. It sits on the boot class path, so every class loader sees it.
 */
public class FastInterceptorClassRegistry
{
    /**
     * The interceptor classes; an interceptor's id is its ordinal, so new constants go at the end.
     */
    public enum Id
    {
        JaxRsAsyncMarkerInterceptor,
        JaxRsAnnotationEntryInterceptor,
        Java11AsyncClientExitInterceptor,
        ServletEntryInterceptor,
        JaxRsCompletionInterceptor,
        ApacheHttpClientExitInterceptor,
        HTTPConnectionExitInterceptor
    }

    private static volatile IFastInterceptor[] interceptors = new IFastInterceptor[16];
    private static int count;
    private static volatile ILogger logger;

    /**
     * @return the new transformation id, which the injected code passes back to onMethodBegin/onMethodEnd
     */
    public static synchronized int register(IFastInterceptor interceptor)
    {
        IFastInterceptor[] current = count < interceptors.length ? interceptors : Arrays.copyOf(interceptors, 2 * count);
        current[count] = interceptor;
        // The volatile write publishes the new slot to the unlocked reads below.
        interceptors = current;
        return count++;
    }

    /**
     * Where an interceptor's failure is logged; without one it is dropped.
     */
    public static void setLogger(ILogger errorLogger)
    {
        logger = errorLogger;
    }

    public static Object onMethodBegin(int transformationId, Object invokedObject, String className, String methodName,
            Object[] paramValues)
    {
        try
        {
            return interceptors[transformationId].onMethodBeginTracked(invokedObject, className, methodName, paramValues,
                    transformationId);
        }
        catch (Throwable t)
        {
            // An interceptor's fault must never reach the instrumented method.
            logFailure(transformationId, t);
            return null;
        }
    }

    public static void onMethodEnd(int transformationId, Object state, Object invokedObject, String className,
            String methodName, Object[] paramValues, Throwable thrownException, Object returnValue)
    {
        try
        {
            interceptors[transformationId].onMethodEndTracked(state, invokedObject, className, methodName, paramValues,
                    thrownException, returnValue, transformationId);
        }
        catch (Throwable t)
        {
            logFailure(transformationId, t);
        }
    }

    private static void logFailure(int transformationId, Throwable t)
    {
        ILogger errorLogger = logger;
        if (errorLogger != null)
        {
            errorLogger.error("Interceptor of transformation " + transformationId + " failed", t);
        }
    }
}
