package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.IFastInterceptor;

/**
 * Base of every interceptor a TransformationRule applies. The code injected into a matched method
 * calls onMethodBeginTracked at entry and onMethodEndTracked at every return and throw, through
 * FastInterceptorClassRegistry.
 */
public abstract class AInterceptor implements IFastInterceptor
{
    /**
     * @return the ordinal of this interceptor's FastInterceptorClassRegistry.Id constant
     */
    public abstract int getInterceptorId();

    public abstract String getName();

    /**
     * @return the interceptor kind, an InterceptorConstants prefix followed by the interceptor's name
     */
    public abstract String getDescription();

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId)
    {
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
    }

    /**
     * Read when a method is instrumented: when false, onMethodBeginTracked gets null for paramValues
     * (onMethodEndTracked always gets them). An interceptor that reads the arguments at begin returns true.
     */
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return false;
    }
}
