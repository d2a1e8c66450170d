/*
 * Declares the two steps of the controller registration exchange: building the outgoing request
 * and reading its HTTP reply.
 */
package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

/**
 * Builds the agent's requests to the controller and reads their replies.
 */
public interface IAgentRESTRequestFactory
{
    /**
     * The request is addressed by the controller's host and port and carries the machine id.
     */
    IBTRegistrationRequest getBTRegistrationRequest(String controllerHost, int controllerPort, String machineID, ILogger logger);

    /**
     * A reply that cannot be read is reported by ResponseReadException.
     */
    IBTRegistrationRequest getBTRegistrationResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;
}
