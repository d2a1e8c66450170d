package com.fenvetra.ee.agent.util.log4j;

/**
 * A logger the agent's error handler writes through.
 */
public interface IAgentLogger
{
    void log(ADLevel level, Object message, Throwable throwable);
}
