package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The kernel's life cycle, as the config manager is initialized with it.
 */
public interface ILifeCycleManager
{
}
