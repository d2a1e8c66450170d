/*
 * An immutable value that links a transformation id to the interceptor and the method it was
 * applied to. The rule engine creates one for each rule, class and method it matches, and can find
 * it again by id.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

/**
 * One interceptor applied to one method, known by its transformation id.
 */
public class TransformationInfo
{
    private final int transformationId;
    private final AInterceptor interceptor;
    private final MethodInfo methodInfo;

    /**
     * Package-private, so only code in this package, such as the rule engine, creates instances.
     */
    TransformationInfo(int transformationId, AInterceptor interceptor, MethodInfo methodInfo)
    {
        this.transformationId = transformationId;
        this.interceptor = interceptor;
        this.methodInfo = methodInfo;
    }

    public int getTransformationId()
    {
        return transformationId;
    }

    public AInterceptor getInterceptor()
    {
        return interceptor;
    }

    public MethodInfo getMethodInfo()
    {
        return methodInfo;
    }
}
