/*
 * Holds the Class object of a loaded class exactly as given at construction; the getter returns
 * that same reference.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * The loaded class being retransformed.
 */
public class RuntimeClassInfo
{
    private final Class<?> runTimeClass;

    public RuntimeClassInfo(Class<?> runTimeClass)
    {
        this.runTimeClass = runTimeClass;
    }

    public Class<?> getRunTimeClass()
    {
        return runTimeClass;
    }
}
