package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.eventgeneration.AgentEventHandler;

/**
 * The kernel's life cycle, as the config manager is initialized with it.
 */
public interface ILifeCycleManager
{
    AgentEventHandler getEventHandler();
}
