package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The agent's kernel as the boot classes see it.
 */
public interface IJavaAgent
{
    boolean isInitializedInstance();
}
