package com.fenvetra.ee.agent.util.io;

import java.io.PrintStream;

/**
 * The console, for output written before or without the agent's logging.
 */
public class Console
{
    public static PrintStream out() {
        return System.out;
    }
}
