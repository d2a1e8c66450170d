/*
 * Backs the agent's integer counter with an AtomicInteger, so concurrent increments are never
 * lost; past Integer.MAX_VALUE the count wraps to Integer.MIN_VALUE.
 */
package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.concurrent.atomic.AtomicInteger;

public class AgentAtomicIntegerImpl implements IAgentAtomicInteger
{
    private final AtomicInteger value;

    public AgentAtomicIntegerImpl(int initialValue) {
        value = new AtomicInteger(initialValue);
    }

    public int incrementAndGet() {
        return value.incrementAndGet();
    }
}
