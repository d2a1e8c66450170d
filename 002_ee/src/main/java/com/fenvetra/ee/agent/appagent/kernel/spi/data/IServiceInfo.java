package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * A service's configuration.
 */
public interface IServiceInfo
{
}
