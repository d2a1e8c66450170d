package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.security.ProtectionDomain;

/**
 * The BCI engine's class transformer.
 */
public interface IByteCodeTransformer
{
    /**
     * @param className the internal class name, or null to read it from the bytes
     * @param module the class's java.lang.Module, or null
     * @return the transformed bytes, or null when the class is left as it is
     */
    byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
            byte[] classBytes, Object module);

    /**
     * @return the directory transformed classes are written to, or null when they are not written
     */
    String getBCIWriteClassDirectory();

    void setBCIWriteClassDirectory(String directory);
}
