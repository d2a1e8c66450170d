package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * An agent service, found by its name in AgentServiceNames.
 */
public interface Service
{
}
