/*
 * Forwards each logging call unchanged to baseLogger, which subclasses reach through the protected
 * field. log, and the error and warn overloads that take an Object message, turn the message into
 * text with String.valueOf first. As a result, a null message is logged as "null".
 */
package com.fenvetra.ee.agent.util.log4j;

/**
 * Decorator over a base logger: every call is handed to the base logger.
 */
public class ADLoggerWrapper implements IADLogger
{
    protected final IADLogger baseLogger;

    public ADLoggerWrapper(IADLogger baseLogger) {
        this.baseLogger = baseLogger;
    }

    public void log(ADLevel level, Object message, Throwable throwable) {
        String msg = String.valueOf(message);
        switch (level) {
            // TRACE and DEBUG both go to the base's debug level, and the throwable is kept.
            case TRACE:
            case DEBUG:
                baseLogger.debug(msg, throwable);
                break;
            case INFO:
                baseLogger.info(msg, throwable);
                break;
            case WARN:
                baseLogger.warn(msg, throwable);
                break;
            case ERROR:
                baseLogger.error(msg, throwable);
                break;
            // Of the six levels, only FATAL reaches this branch; a null level throws
            // NullPointerException at the switch.
            default:
                baseLogger.fatal(msg, throwable);
        }
    }

    public void error(Object msg, Throwable throwable) {
        baseLogger.error(String.valueOf(msg), throwable);
    }

    public void warn(Object msg, Throwable throwable) {
        baseLogger.warn(String.valueOf(msg), throwable);
    }

    public void debug(String msg) {
        baseLogger.debug(msg);
    }

    public void debug(String msg, Throwable throwable) {
        baseLogger.debug(msg, throwable);
    }

    public void info(String msg) {
        baseLogger.info(msg);
    }

    public void info(String msg, Throwable throwable) {
        baseLogger.info(msg, throwable);
    }

    public void warn(String msg) {
        baseLogger.warn(msg);
    }

    public void warn(String msg, Throwable throwable) {
        baseLogger.warn(msg, throwable);
    }

    public void error(String msg) {
        baseLogger.error(msg);
    }

    public void error(String msg, Throwable throwable) {
        baseLogger.error(msg, throwable);
    }

    public void fatal(String msg) {
        baseLogger.fatal(msg);
    }

    public void fatal(String msg, Throwable throwable) {
        baseLogger.fatal(msg, throwable);
    }

    public void trace(String msg) {
        baseLogger.trace(msg);
    }

    public void debugParams(String format, Object... args) {
        baseLogger.debugParams(format, args);
    }

    public void traceParams(String format, Object... args) {
        baseLogger.traceParams(format, args);
    }

    public boolean isDebugEnabled() {
        return baseLogger.isDebugEnabled();
    }
}
