package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * The agent's logger. The *Params methods fill {} placeholders with their arguments in order; a
 * trailing Throwable left over is logged as the throwable.
 */
public interface IADLogger extends ILogger
{
    void fatal(String msg);

    void fatal(String msg, Throwable throwable);

    void trace(String msg);

    void debugParams(String format, Object... args);

    void traceParams(String format, Object... args);
}
