package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told of every class the JVM loads while the BCI engine's transformer is registered.
 */
public interface IClassLoadListener
{
    void classLoaded(ClassLoader loader, String className);
}
