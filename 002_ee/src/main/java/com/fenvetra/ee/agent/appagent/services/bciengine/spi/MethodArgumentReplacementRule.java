/*
 * A rule that picks target methods through a ClassMethodFilter, always using the base class's
 * default limiter, and carries a Context describing how a call is redirected. The Context holds
 * five int values for the arguments (class loader, lookup, class name, bytes, protection domain)
 * plus the intercepting class and method name. Its fixed descriptor has the same parameter and
 * return types as the five-argument classDefTrap in AnonymousClassDefTransformer. Context equality
 * and hashing cover these values so equal contexts can be matched; the rule's own equality defers
 * to the superclass after an identity check.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

public class MethodArgumentReplacementRule extends AClassTransformationRule
{

    public MethodArgumentReplacementRule(ClassMethodFilter filter) {
        super(filter, AClassTransformationRule.DEFAULT_TRANSFORMATION_LIMITER);
    }

    public static class Context extends ATransformationRuleContext
    {
        public final int argClassLoader;
        public final int argLookup;
        public final int argBytes;
        public final int argClassName;
        public final int argProtectionDomain;
        public final Class interceptingClass;
        public final String interceptingMethodName;
        public final String interceptingMethodSignature = "(Ljava/lang/ClassLoader;" +
            "Ljava/lang/Class;Ljava/lang/String;[BLjava/security/ProtectionDomain;)[B";

        /**
         * Parameter order puts argClassName before argBytes, unlike the field order, so callers
         * must pass the name value third and the bytes value fourth.
         */
        public Context(int argClassLoader, int argLookup, int argClassName,
                       int argBytes, int argProtectionDomain, Class interceptingClass, String interceptingMethodName) {
            this.argClassLoader = argClassLoader;
            this.argLookup = argLookup;
            this.argBytes = argBytes;
            this.argClassName = argClassName;
            this.argProtectionDomain = argProtectionDomain;
            this.interceptingClass = interceptingClass;
            this.interceptingMethodName = interceptingMethodName;
        }

        /**
         * Assumes o is a Context, since the cast is unchecked here. The intercepting class is
         * compared by identity and the method name by equals.
         */
        protected boolean _equals(ATransformationRuleContext o)
        {
            Context otherContext = (Context) o;
            return (
                (this.argClassLoader == otherContext.argClassLoader) &&
                    (this.argLookup == otherContext.argLookup) &&
                    (this.argClassName == otherContext.argClassName) &&
                    (this.argBytes == otherContext.argBytes) &&
                    (this.argProtectionDomain == otherContext.argProtectionDomain) &&
                    (this.interceptingClass == otherContext.interceptingClass) &&
                    this.interceptingMethodName.equals(otherContext.interceptingMethodName)
            );
        }

        protected int _hashCode()
        {
            // Weighted sum of the five ints, then folded with the method name's hash. For example,
            // all ints 0 except argBytes = 2 gives 22, then 31 * 22 + name hash. interceptingClass
            // is left out, which still keeps equal contexts hashing equal.
            int result = argClassLoader * 9 -
                argLookup * 7 +
                argBytes * 11 +
                argClassName * 5 +
                argProtectionDomain * 12;

            result = 31 * result + interceptingMethodName.hashCode();
            return result;
        }

    }

    @Override
    public boolean equals(Object o) {
        // Identity shortcut; otherwise equality is whatever the superclass decides.
        if (o == this) {
            return true;
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
