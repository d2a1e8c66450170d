/*
 * Keeps a long in a volatile field, starting at 0, so each get sees the latest set from any
 * thread.
 */
package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentVolatileLong;

public class AgentVolatileLongImpl implements IAgentVolatileLong
{
    private volatile long value;

    public long get() {
        return value;
    }

    public void set(long value) {
        this.value = value;
    }
}
