/*
 * Declares the two halves of the network visibility configuration exchange: one method builds a
 * request from the agent's configuration channel, and the other decodes an HTTP reply back into
 * that same request type.
 */
package com.fenvetra.ee.service.netviz.rest.controller;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.controller.INetVizControllerConfigurationRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

/**
 * Builds the network visibility configuration request and reads its reply.
 */
public interface INetVizRESTRequestFactory
{
    INetVizControllerConfigurationRequest getNetVizConfigurationRequest(IConfigurationChannel agentConfigChannel, ILogger logger);

    /**
     * Decoding returns the request type, not a separate response type; a reply that cannot be read
     * surfaces as ResponseReadException.
     */
    INetVizControllerConfigurationRequest getNetVizConfigurationResponse(IHttpExecutionResponse response, ILogger logger)
            throws ResponseReadException;
}
