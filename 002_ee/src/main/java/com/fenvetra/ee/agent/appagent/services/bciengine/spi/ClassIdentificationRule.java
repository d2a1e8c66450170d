/*
 * A rule that carries an instrumentation property name alongside its filter and transforms up to
 * the default limit. Equality and hashing add the property name to the filter and context, so one
 * filter tied to two properties gives two distinct rules.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

/**
 * Marks the classes its filter matches as belonging to an instrumentation property; it changes no
 * bytecode.
 */
public class ClassIdentificationRule extends AClassTransformationRule
{
    private final String propertyName;

    public ClassIdentificationRule(ClassMethodFilter filter, String propertyName)
    {
        super(filter, DEFAULT_TRANSFORMATION_LIMITER);
        // propertyName must not be null, since equals and hashCode dereference it.
        this.propertyName = propertyName;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    @Override
    public boolean equals(Object o)
    {
        return super.equals(o) && propertyName.equals(((ClassIdentificationRule) o).propertyName);
    }

    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + propertyName.hashCode();
    }

    @Override
    public String toString()
    {
        return super.toString() + " -> " + propertyName;
    }
}
