package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.security.ProtectionDomain;

/**
 * The target of the calls injected into the JDK's anonymous and hidden class definitions. It sits on
 * the boot class path, so java.base links to it, and hands the bytes to the registered transformer.
 */
public class AnonymousClassDefTransformerBoot
{
    private static volatile IAnonymousClassDefTransformer transformer;

    public static void register(IAnonymousClassDefTransformer anonymousClassDefTransformer)
    {
        transformer = anonymousClassDefTransformer;
    }

    /**
     * Called with the arguments of a trapped defineAnonymousClass call.
     *
     * @return the bytes to define in place of bytes
     */
    public static byte[] classDefTrap(Class hostClass, byte[] bytes, Object[] cpPatches)
    {
        IAnonymousClassDefTransformer current = transformer;
        byte[] transformed = current == null ? null : current.classDefTrap(hostClass, bytes, cpPatches);
        return transformed == null ? bytes : transformed;
    }

    /**
     * Called at the start of a hidden class definition with the arguments the rule names.
     *
     * @return the bytes to define in place of bytes
     */
    public static byte[] classDefTrap(ClassLoader classLoader, Class lookup, String className, byte[] bytes,
            ProtectionDomain pd)
    {
        IAnonymousClassDefTransformer current = transformer;
        byte[] transformed = current == null ? null : current.classDefTrap(classLoader, lookup, className, bytes, pd);
        return transformed == null ? bytes : transformed;
    }
}
