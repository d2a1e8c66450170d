package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Marks a class whose names must be kept as they are.
 */
public interface DoNotObfuscate
{
}
