/*
 * Holds what ClassMethodFilter.matchesClass reads from a class's bytecode. The superclass and
 * interfaces are in internal form and are compared against the filter's dotted name with dots
 * turned to slashes; class annotations are also kept.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * What a class's bytecode says of it: its superclass, interfaces (internal names) and annotations.
 */
public class ByteCodeClassInfo
{
    private final String superClassName;
    private final String[] interfaces;
    private final AnnotationInfo[] classAnnotations;

    public ByteCodeClassInfo(String superClassName, String[] interfaces, AnnotationInfo[] classAnnotations,
            RuntimeClassInfo runtimeClassInfo)
    {
        this.superClassName = superClassName;
        this.interfaces = interfaces;
        this.classAnnotations = classAnnotations;
    }

    public String getSuperClassName()
    {
        return superClassName;
    }

    public String[] getInterfaces()
    {
        // Returns the array as held. matchesClass wraps it in a list, so it must not be null.
        return interfaces;
    }

    public AnnotationInfo[] getClassAnnotations()
    {
        return classAnnotations;
    }
}
