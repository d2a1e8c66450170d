package com.fenvetra.ee.util.collections.bounded;

/**
 * Told of every SharedBoundsEnforcer created once it is set.
 */
public interface IBoundsMonitor
{
    void registerCollection(SharedBoundsEnforcer enforcer);
}
