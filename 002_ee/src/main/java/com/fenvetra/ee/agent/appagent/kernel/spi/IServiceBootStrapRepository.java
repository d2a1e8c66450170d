package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * What the services are started from.
 */
public interface IServiceBootStrapRepository
{
}
