package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * What a rule needs besides its filter; two contexts are equal when they are of one class and
 * _equals says so.
 */
public abstract class ATransformationRuleContext
{
    protected abstract boolean _equals(ATransformationRuleContext o);

    protected abstract int _hashCode();

    @Override
    public boolean equals(Object o)
    {
        return o != null && getClass() == o.getClass() && _equals((ATransformationRuleContext) o);
    }

    @Override
    public int hashCode()
    {
        return _hashCode();
    }
}
