package com.fenvetra.ee.agent.util.reflect;

/**
 * A failed reflective lookup or call. A lookup that failed before fails again from the cache,
 * and then isCached() is true, so callers log each miss once.
 */
public class ReflectionException extends Exception
{
    private final boolean cached;

    public ReflectionException(String message, Throwable cause, boolean cached) {
        super(message, cause);
        this.cached = cached;
    }

    public boolean isCached() {
        return cached;
    }
}
