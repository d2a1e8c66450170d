/*
 * An integer counter that adds one and returns the new value.
 */
package com.fenvetra.ee.util.spi;

public interface IAgentAtomicInteger
{
    int incrementAndGet();
}
