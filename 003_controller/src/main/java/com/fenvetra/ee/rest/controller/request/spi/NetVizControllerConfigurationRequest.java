/*
 * One class serves both sides of the exchange. The first constructor builds an outgoing request
 * whose properties hold only the machine id, and sendRequest posts them to the controller; the
 * second reads a reply's properties into the same map, which getConfiguration returns.
 */
package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.XMLPropertiesRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.INetVizControllerConfigurationRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the controller for the network visibility configuration of the agent's machine; read from
 * the reply, holds the configuration's properties.
 */
public class NetVizControllerConfigurationRequest implements INetVizControllerConfigurationRequest
{
    static final String PATH = "/controller/netviz-configuration";

    private final String controllerHost;
    private final int controllerPort;
    /**
     * Insertion order is kept, so properties are posted and returned in the order added or read.
     */
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    public NetVizControllerConfigurationRequest(ILogger logger, String controllerHost, int controllerPort, String machineID) {
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        properties.put("machine-id", machineID);
    }

    /**
     * Host and port are left empty because this object only holds reply data.
     */
    public NetVizControllerConfigurationRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        controllerHost = null;
        controllerPort = 0;
        properties.putAll(XMLPropertiesRequest.read(response));
    }

    public IHttpExecutionResponse sendRequest() {
        // Posts the properties map to PATH on the controller's host and port.
        return XMLPropertiesRequest.post(controllerHost, controllerPort, PATH, "netviz-configuration", properties);
    }

    public Map<String, String> getConfiguration() {
        // Returns the map itself, so a caller's changes alter this object's properties.
        return properties;
    }
}
