package com.fenvetra.ee.agent.util.log4j;

/**
 * Wraps the logger of a REST exchange with the controller.
 */
public class ChattyLogger extends ADLoggerWrapper
{
    public ChattyLogger(IADLogger delegate) {
        super(delegate);
    }
}
