package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A rule: the classes and methods it applies to, and what it does there. Rules of one class are
 * equal when their filters and contexts are.
 */
public abstract class AClassTransformationRule
{
    /**
     * The most methods one rule transforms, from the max-transformation-per-interceptor property.
     */
    public static final int DEFAULT_TRANSFORMATION_LIMITER = Integer.getInteger(
            BCIEngineConstants.MAX_TRANSFORMATIONS_PER_INTERCEPTOR, BCIEngineConstants.MAX_TRANSFORMATIONS_PER_INTERCEPTOR_DEFAULT);

    private final ClassMethodFilter filter;
    private final int transformationLimit;
    private final AtomicInteger transformations = new AtomicInteger();
    private ATransformationRuleContext context;

    protected AClassTransformationRule(ClassMethodFilter filter, int transformationLimit)
    {
        this.filter = filter;
        this.transformationLimit = transformationLimit;
    }

    public ClassMethodFilter getFilter()
    {
        return filter;
    }

    public ATransformationRuleContext getTransformationRuleContext()
    {
        return context;
    }

    public void setTransformationRuleContext(ATransformationRuleContext context)
    {
        this.context = context;
    }

    /**
     * Counts one more method transformed by this rule.
     *
     * @return false once the rule has reached its transformation limit
     */
    public boolean countTransformation()
    {
        return transformations.incrementAndGet() <= transformationLimit;
    }

    @Override
    public boolean equals(Object o)
    {
        return o != null && getClass() == o.getClass() && filter.equals(((AClassTransformationRule) o).filter)
                && Objects.equals(context, ((AClassTransformationRule) o).context);
    }

    @Override
    public int hashCode()
    {
        return 31 * filter.hashCode() + Objects.hashCode(context);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + filter + "]";
    }
}
