/*
 * Receives the bytes of a class being defined without a normal class file load and passes them to
 * a bytecode transformer, returning either the transformed bytes or null. One overload works from
 * a host class and takes the loader, protection domain and module from that host. The other
 * receives the loader, a lookup class, a name and a protection domain directly, and takes the
 * module from the lookup class. Both always pass a null class name and a null
 * class-being-redefined to the delegate. Exceptions are logged and turned into a null result.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.transformation;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAnonymousClassDefTransformer;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.services.bciengine.IByteCodeTransformer;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.security.AccessControlException;
import java.security.ProtectionDomain;

public class AnonymousClassDefTransformer implements IAnonymousClassDefTransformer
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AnonymousClassDefTransformer");

    private final IByteCodeTransformer delegate;
    private final IJava9Util java9Util;

    public AnonymousClassDefTransformer(IByteCodeTransformer classTransformerToDelegateTo, IJava9Util java9Util) {
        this.delegate = classTransformerToDelegateTo;
        this.java9Util = java9Util;
    }

    /**
     * Returns null if the host or bytes are missing or if transformation throws. Returns the input
     * bytes unchanged when constant pool patches are present.
     */
    public byte[] classDefTrap
        (
            Class<?> hostClass, // host class of the anonymous class
            byte[] rawBytesToDefine, // byte contents of the anon class
            Object[] constantPoolPatches // when present, the bytes are returned untransformed
        )
    {
        if (hostClass == null || rawBytesToDefine == null)
        { return null; }


        // The module is resolved first so it can appear in the trace and be handed to the
        // delegate.
        Object module = java9Util.getModuleForClass(hostClass);

        logger.traceParams
            (
                "Anonymous class definition, module = {}, #bytes = {}, CP patches is {}",
                module,
                rawBytesToDefine.length,
                (constantPoolPatches == null) ? "NULL" : "NON-null"
            );

        // With patches, the bytes are returned untouched, so the delegate never sees them.
        if (constantPoolPatches != null)
        {
            // unsupported for now
            return rawBytesToDefine;
        }

        try
        {
            // grab some info
            ClassLoader loader = hostClass.getClassLoader();

            ProtectionDomain protectionDomain = hostClass.getProtectionDomain();

            // No name is extracted from the bytes, and the class does not exist yet, so both
            // values reach the delegate as null.
            String className = null;
            Class<?> classBeingRedefined = null;

            // dispatch
            return delegate.transform
                (
                    loader,
                    className,
                    classBeingRedefined,
                    protectionDomain,
                    rawBytesToDefine,
                    module
                );
        } catch (AccessControlException ac)
        {
            // Security failures are logged without a stack trace and yield null.
            logger.warn("Security Exception while instrumenting anonymous class " + hostClass.getName());
            return null;
        } catch (Exception e)
        {
            // Any other exception is logged with its trace and then falls through to the null
            // return.
            logger.warn("Exception while instrumenting anonymous class " + hostClass.getName(), e);
        }

        return null;
    }

    /**
     * Parameter types and the byte-array return match the descriptor in
     * MethodArgumentReplacementRule.Context. Expects non-null bytes, because bytes.length is read
     * for the trace before the try block.
     */
    public byte[] classDefTrap
        (
            ClassLoader classLoader,
            Class lookup,
            String className,
            byte[] bytes,
            ProtectionDomain pd
        )
    {
        // A null lookup gives a null module rather than a failed lookup.
        Object module = lookup == null ? null : java9Util.getModuleForClass(lookup);

        logger.traceParams("Anonymous class definition for {}, module = {}, classLoader = {}, #bytes = {}", className, module, classLoader, bytes.length);

        try
        {
            // dispatch
            return delegate.transform
                (
                    classLoader,
                    null,
                    null,
                    pd,
                    bytes,
                    module
                );
        } catch (Exception e)
        {
            // Any exception is logged and the method returns null instead of the bytes.
            logger.warn("Exception while instrumenting 'anonymous' class " + className, e);
        }

        return null;
    }


}
