/*
 * Runs every scheduled task on one shared thread, so tasks never overlap, and a long run delays
 * the ones queued behind it.
 */
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the agent's periodic tasks on one daemon thread.
 */
public class AgentSchedulerManager implements IAgentSchedulerManager
{
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "fenvetra-scheduler");
        // A daemon thread does not keep the JVM alive at exit.
        thread.setDaemon(true);
        return thread;
    });

    public void scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        // Per ScheduledExecutorService, a run that throws cancels all later runs of that task.
        executor.scheduleAtFixedRate(task, initialDelay, period, unit);
    }
}
