package com.fenvetra.ee.rest.controller.request.spi.controller;

import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.Map;

/**
 * The request for the agent machine's network visibility configuration, and its reply.
 */
public interface INetVizControllerConfigurationRequest
{
    IHttpExecutionResponse sendRequest();

    /**
     * @return the configuration read from the reply
     */
    Map<String, String> getConfiguration();
}
