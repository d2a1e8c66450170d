package com.fenvetra.ee.agent.configuration.spi;

import java.util.concurrent.TimeUnit;

/**
 * Runs the agent's periodic tasks.
 */
public interface IAgentSchedulerManager
{
    void scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit);
}
