package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import org.objectweb.asm.Type;

/**
 * An annotation found on a class or method in its bytecode.
 */
public class AnnotationInfo
{
    private final String className;

    /**
     * @param desc the annotation's type descriptor, e.g. "Ljakarta/ws/rs/GET;"
     */
    public AnnotationInfo(String desc)
    {
        this.className = Type.getType(desc).getClassName();
    }

    /**
     * @return the annotation's dotted class name
     */
    public String getClassName()
    {
        return className;
    }
}
