package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.security.ProtectionDomain;

/**
 * The target of the calls injected into the JDK's anonymous and hidden class definitions. It sits on
 * the boot class path, so java.base links to it, and hands the bytes to the registered transformer.
 */
public class AnonymousClassDefTransformerBoot
{
    private static volatile IAnonymousClassDefTransformer transformer;

    /**
     * Set while a class definition is being transformed: a lambda the transformer's own code needs
     * is defined through the same trap, and transforming it again would never end.
     */
    private static final ThreadLocal<Boolean> transforming = new ThreadLocal<Boolean>();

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
        IAnonymousClassDefTransformer current = enter();
        if (current == null)
        {
            return bytes;
        }
        try
        {
            byte[] transformed = current.classDefTrap(hostClass, bytes, cpPatches);
            return transformed == null ? bytes : transformed;
        }
        finally
        {
            transforming.remove();
        }
    }

    /**
     * Called at the start of a hidden class definition with the arguments the rule names.
     *
     * @return the bytes to define in place of bytes
     */
    public static byte[] classDefTrap(ClassLoader classLoader, Class lookup, String className, byte[] bytes,
            ProtectionDomain pd)
    {
        IAnonymousClassDefTransformer current = enter();
        if (current == null)
        {
            return bytes;
        }
        try
        {
            byte[] transformed = current.classDefTrap(classLoader, lookup, className, bytes, pd);
            return transformed == null ? bytes : transformed;
        }
        finally
        {
            transforming.remove();
        }
    }

    /**
     * @return the transformer to call, marking this thread as transforming; null when there is none
     *         or the thread is already transforming
     */
    private static IAnonymousClassDefTransformer enter()
    {
        IAnonymousClassDefTransformer current = transformer;
        if (current == null || transforming.get() != null)
        {
            return null;
        }
        transforming.set(Boolean.TRUE);
        return current;
    }
}
