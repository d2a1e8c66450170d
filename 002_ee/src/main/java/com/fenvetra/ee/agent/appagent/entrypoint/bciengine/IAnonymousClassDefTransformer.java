package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.security.ProtectionDomain;

/**
 * Transforms the bytes of an anonymous or hidden class before the JVM defines it.
 */
public interface IAnonymousClassDefTransformer
{
    /**
     * @return the bytes to define, or null to define the original bytes
     */
    byte[] classDefTrap(Class<?> hostClass, byte[] bytes, Object[] cpPatches);

    /**
     * @return the bytes to define, or null to define the original bytes
     */
    byte[] classDefTrap(ClassLoader classLoader, Class lookup, String className, byte[] bytes, ProtectionDomain pd);
}
