package com.fenvetra.ee.agent.util.log4j;

/**
 * The agent's log levels, independent of log4j's.
 */
public enum ADLevel
{
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL
}
