package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * What the configuration channel serves in: the agent's life cycle.
 */
public class ConfigurationContext
{
    private final ILifeCycleManager lifeCycleManager;

    public ConfigurationContext(ILifeCycleManager lifeCycleManager) {
        this.lifeCycleManager = lifeCycleManager;
    }

    public ILifeCycleManager getLifeCycleManager() {
        return lifeCycleManager;
    }
}
