package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when a service's part of the agent's XML configuration changes.
 */
public interface IAgentXMLServiceConfigListener
{
}
