package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when a service's configured property changes.
 */
public interface IServicePropertyListener
{
}
