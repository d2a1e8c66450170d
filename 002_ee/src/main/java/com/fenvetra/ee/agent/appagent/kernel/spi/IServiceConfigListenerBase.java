package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when a service's configuration changes.
 */
public interface IServiceConfigListenerBase
{
}
