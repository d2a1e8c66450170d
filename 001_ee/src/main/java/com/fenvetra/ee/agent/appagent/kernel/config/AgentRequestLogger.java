package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;

/**
 * Logs a controller exchange in full when the controller asks for contextual logging.
 */
public class AgentRequestLogger
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.AgentRequestLogger");

    public static void log(String tag, IBTRegistrationRequest request, IBTRegistrationRequest response) {
        logger.info(tag + " request: " + request.toStringPayload() + " reply: " + response.toStringPayload());
    }
}
