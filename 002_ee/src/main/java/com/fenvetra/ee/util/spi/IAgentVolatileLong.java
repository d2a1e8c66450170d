/*
 * A long holder that is read with get and replaced with set.
 */
package com.fenvetra.ee.util.spi;

public interface IAgentVolatileLong
{
    long get();

    void set(long value);
}
