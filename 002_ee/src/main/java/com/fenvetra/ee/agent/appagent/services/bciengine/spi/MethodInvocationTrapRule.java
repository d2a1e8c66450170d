/*
 * A rule whose Context names a callee by method name and descriptor, plus the static method that
 * replaces its byte[] argument. It adds no equality of its own, so two rules are equal when their
 * filters and Contexts are. Its limit is the default one.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

/**
 * Traps the calls that the methods its filter matches make to one method, described by its Context.
 */
public class MethodInvocationTrapRule extends AClassTransformationRule
{
    public MethodInvocationTrapRule(ClassMethodFilter filter)
    {
        super(filter, DEFAULT_TRANSFORMATION_LIMITER);
    }

    /**
     * The trapped callee (internalMethodName with descriptor internalSignature) and the static
     * method that replaces its byte[] argument.
     */
    public static class Context extends ATransformationRuleContext
    {
        public final String internalMethodName;
        public final String internalSignature;
        /**
         * Compared by identity in _equals, so classes of the same name from different class
         * loaders make different contexts.
         */
        public final Class interceptingClass;
        public final String interceptingMethodName;

        public Context(String internalMethodName, String internalSignature, Class interceptingClass,
                String interceptingMethodName)
        {
            this.internalMethodName = internalMethodName;
            this.internalSignature = internalSignature;
            this.interceptingClass = interceptingClass;
            this.interceptingMethodName = interceptingMethodName;
        }

        protected boolean _equals(ATransformationRuleContext o)
        {
            Context other = (Context) o;
            return internalMethodName.equals(other.internalMethodName) && internalSignature.equals(other.internalSignature)
                    && interceptingClass == other.interceptingClass
                    && interceptingMethodName.equals(other.interceptingMethodName);
        }

        protected int _hashCode()
        {
            // interceptingClass is left out of the hash. Contexts that are equal by _equals still
            // hash alike, since their three strings match.
            return 31 * (31 * internalMethodName.hashCode() + internalSignature.hashCode())
                    + interceptingMethodName.hashCode();
        }
    }
}
