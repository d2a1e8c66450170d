/*
 * Builds and reads one ADD registration exchange with the controller through a single ordered
 * property map. The first constructor makes an outgoing request: machine-id comes first, then
 * node-id and one entry per ADD are added, and sendRequest posts the map. The second constructor
 * fills the same map from the controller's reply and parses each "add." entry into registeredADDs.
 * The status, message and flag getters read whichever side the object holds.
 */
package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.XMLPropertiesRequest;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registers ADDs with the controller. Both the request and the reply hold one property
 * "add.TYPE.KEY" per ADD: its name in the request, its id in the reply.
 */
public class BTRegistrationRequest implements IBTRegistrationRequest
{
    static final String PATH = "/controller/add-registration";
    private static final String ADD_PREFIX = "add.";

    private final String controllerHost;
    private final int controllerPort;
    /**
     * Insertion-ordered, so the payload lists the properties in the order they were set.
     */
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final Map<ApplicationDiagnosticDataType, Map<String, Long>> registeredADDs =
            new HashMap<ApplicationDiagnosticDataType, Map<String, Long>>();

    public BTRegistrationRequest(String controllerHost, int controllerPort, String machineID) {
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        properties.put("machine-id", machineID);
    }

    /**
     * Reads the controller's reply.
     */
    public BTRegistrationRequest(IHttpExecutionResponse response) throws ResponseReadException {
        // A reply object has no controller address; it is only read.
        controllerHost = null;
        controllerPort = 0;
        properties.putAll(XMLPropertiesRequest.read(response));
        try {
            for (Map.Entry<String, String> property : properties.entrySet()) {
                String name = property.getKey();
                if (name.startsWith(ADD_PREFIX)) {
                    // The type ends at the first dot after the prefix, and the rest is the key
                    // even if it holds dots: "add.ASYNC_EXIT_CALL.orders.get" gives type
                    // ASYNC_EXIT_CALL and key "orders.get". Without that dot, indexOf gives -1 and
                    // substring throws.
                    int dot = name.indexOf('.', ADD_PREFIX.length());
                    ApplicationDiagnosticDataType type = ApplicationDiagnosticDataType.valueOf(name.substring(ADD_PREFIX.length(), dot));
                    registeredADDs.computeIfAbsent(type, t -> new HashMap<String, Long>())
                            .put(name.substring(dot + 1), Long.valueOf(property.getValue()));
                }
            }
        } catch (RuntimeException e) {
            // An unknown type name, a missing dot or a non-numeric id all end here as one
            // ResponseReadException that names the whole payload.
            throw new ResponseReadException("Unreadable ADD ids from the controller: " + properties, e);
        }
    }

    public void setComponentNodeId(String nodeId) {
        properties.put("node-id", nodeId);
    }

    public void registerApplicationDiagnosticData(Collection<ApplicationDiagnosticData> adds) {
        for (ApplicationDiagnosticData add : adds) {
            // Registering the same type and key twice keeps only the last name.
            properties.put(ADD_PREFIX + add.getType() + "." + add.getKey(), add.getName());
        }
    }

    public IHttpExecutionResponse sendRequest() {
        return XMLPropertiesRequest.post(controllerHost, controllerPort, PATH, "add-registration", properties);
    }

    public boolean isContextualLoggingEnabled() {
        // A missing flag means false; parseBoolean accepts "true" in any letter case.
        return Boolean.parseBoolean(properties.get("contextual-logging"));
    }

    public boolean isStatusSuccess() {
        // Exact, case-sensitive match, so a missing status is not success.
        return "SUCCESS".equals(properties.get("status"));
    }

    public String getStatusMessage() {
        return properties.get("message");
    }

    public Map<ApplicationDiagnosticDataType, Map<String, Long>> getRegisteredApplicationDiagnosticDataMap() {
        return registeredADDs;
    }

    public String toStringPayload() {
        return properties.toString();
    }
}
