package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import org.objectweb.asm.commons.Method;

/**
 * A method named with source-style type names, e.g. ("defineClass", "java.lang.Class",
 * {"byte[]", "int"}).
 */
public class MethodInfo
{
    private final String name;
    private final String descriptor;

    public MethodInfo(String name, String returnType, String[] paramTypes)
    {
        this.name = name;
        this.descriptor = Method.getMethod(returnType + " " + name + "(" + String.join(",", paramTypes) + ")", true)
                .getDescriptor();
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return the JVM method descriptor
     */
    public String getDescriptor()
    {
        return descriptor;
    }
}
