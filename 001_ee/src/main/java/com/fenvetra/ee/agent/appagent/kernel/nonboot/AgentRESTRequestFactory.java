/*
 * Implements the request factory by building both the outgoing registration request and its parsed
 * reply as BTRegistrationRequest objects.
 */
package com.fenvetra.ee.agent.appagent.kernel.nonboot;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.BTRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

public class AgentRESTRequestFactory implements IAgentRESTRequestFactory
{
    /**
     * Makes a new request object on each call, from the controller's host and port and the machine
     * id.
     */
    public IBTRegistrationRequest getBTRegistrationRequest(String controllerHost, int controllerPort, String machineID, ILogger logger) {
        return new BTRegistrationRequest(controllerHost, controllerPort, machineID);
    }

    /**
     * Parses the reply through BTRegistrationRequest's response constructor; a
     * ResponseReadException from it passes to the caller.
     */
    public IBTRegistrationRequest getBTRegistrationResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        return new BTRegistrationRequest(response);
    }
}
