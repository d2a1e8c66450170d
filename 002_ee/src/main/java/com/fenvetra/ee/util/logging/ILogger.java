/*
 * Declares four levels from debug to error, each taking a message alone or with a throwable, and a
 * debug-enabled query that NoOpLogger answers with false.
 */
package com.fenvetra.ee.util.logging;

/**
 * The agent's logging interface at the util level.
 */
public interface ILogger
{
    void debug(String msg);

    void debug(String msg, Throwable throwable);

    void info(String msg);

    void info(String msg, Throwable throwable);

    void warn(String msg);

    void warn(String msg, Throwable throwable);

    void error(String msg);

    void error(String msg, Throwable throwable);

    boolean isDebugEnabled();
}
