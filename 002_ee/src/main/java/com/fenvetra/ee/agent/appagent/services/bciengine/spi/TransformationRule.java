/*
 * Pairs a filter with the interceptor placed at the entry and exits of the matched methods, up to
 * the default limit.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

/**
 * Applies an interceptor at the entry and exits of the methods its filter matches.
 */
public class TransformationRule extends AClassTransformationRule
{
    private final AInterceptor interceptor;

    public TransformationRule(ClassMethodFilter filter, AInterceptor interceptor)
    {
        super(filter, DEFAULT_TRANSFORMATION_LIMITER);
        this.interceptor = interceptor;
    }

    public AInterceptor getInterceptor()
    {
        return interceptor;
    }

    @Override
    public boolean equals(Object o)
    {
        // Interceptors are compared by identity, so two instances of one interceptor class make
        // two distinct rules even when their filters are equal.
        return super.equals(o) && interceptor == ((TransformationRule) o).interceptor;
    }

    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + interceptor.hashCode();
    }

    @Override
    public String toString()
    {
        return super.toString() + " -> " + interceptor.getName();
    }
}
