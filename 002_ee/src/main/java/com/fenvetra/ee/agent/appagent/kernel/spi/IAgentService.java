package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service the kernel starts, found by its name in AgentServiceNames.
 */
public interface IAgentService extends Service
{
    void start();
}
