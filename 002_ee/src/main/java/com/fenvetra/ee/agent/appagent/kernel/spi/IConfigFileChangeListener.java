package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when a configuration file changes.
 */
public interface IConfigFileChangeListener
{
}
