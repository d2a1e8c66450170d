package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A payload made at an intercepted method: the object it was called on and the instrumented class.
 */
public abstract class AMatchPointPayload implements IMatchPointPayload
{
    protected Object invokedObject;
    protected String className;

    /**
     * @return the class name of the object the method was called on, or null
     */
    public String getInvokedObjectClassName()
    {
        return invokedObject == null ? null : invokedObject.getClass().getName();
    }

    /**
     * @return the name of the instrumented class that declares the intercepted method
     */
    public String getClassName()
    {
        return className;
    }
}
