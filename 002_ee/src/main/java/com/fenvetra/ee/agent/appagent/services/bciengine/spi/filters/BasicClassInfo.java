package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * What is known of a class before its bytecode is read: its name.
 */
public class BasicClassInfo
{
    private final String className;

    /**
     * @param className the dotted class name
     */
    public BasicClassInfo(String className)
    {
        this.className = className;
    }

    public String getClassName()
    {
        return className;
    }
}
