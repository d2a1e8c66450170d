package com.fenvetra.ee.agent.util.javalang;

/**
 * The agent's own boxed int.
 */
public class ADInteger
{
    private final int value;

    public ADInteger(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
