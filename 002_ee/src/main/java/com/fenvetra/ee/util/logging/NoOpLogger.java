package com.fenvetra.ee.util.logging;

/**
 * Logger that drops every message; a placeholder until a real logger is set.
 */
public class NoOpLogger implements ILogger
{
    public void debug(String msg) {
    }

    public void debug(String msg, Throwable throwable) {
    }

    public void info(String msg) {
    }

    public void info(String msg, Throwable throwable) {
    }

    public void warn(String msg) {
    }

    public void warn(String msg, Throwable throwable) {
    }

    public void error(String msg) {
    }

    public void error(String msg, Throwable throwable) {
    }

    public boolean isDebugEnabled() {
        return false;
    }
}
