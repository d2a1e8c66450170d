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
    private final String className;
    private final MethodInfo methodInfo;

    TransformationInfo(int transformationId, AInterceptor interceptor, String className, MethodInfo methodInfo)
    {
        this.transformationId = transformationId;
        this.interceptor = interceptor;
        this.className = className;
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

    /**
     * @return the dotted name of the instrumented class
     */
    public String getClassName()
    {
        return className;
    }

    public MethodInfo getMethodInfo()
    {
        return methodInfo;
    }
}
