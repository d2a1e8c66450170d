package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

/**
 * An interceptor as the boot class path sees it: FastInterceptorClassRegistry calls it from the
 * code injected into instrumented methods.
 */
public interface IFastInterceptor
{
    /**
     * @return a state handed back to onMethodEndTracked of the same call
     */
    Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId);

    void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue, int transformationId);
}
