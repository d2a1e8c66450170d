/*
 * Registers the node with the controller and keeps the machine id, node id and communication flag
 * it learns, for other agent parts to read. registerNode sends one XMLPropertiesRequest post and
 * parses the answer with XMLPropertiesRequest.read. Until that succeeds, the ids are null and the
 * flag is false. Controller host and port are read from AgentProperties on every call.
 */
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.rest.XMLPropertiesRequest;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The agent's channel to the controller. Requests and answers are XML documents of
 * property elements (name, value), sent by HTTP POST.
 */
public class AgentConfigurationChannel implements IConfigurationChannel
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.AgentConfigurationChannel");

    private final AgentProperties agentProperties;

    private final ConfigurationContext configurationContext;

    /**
     * Volatile because registerNode may set these on one thread while getters read them on others;
     * they start null and a failed registration does not clear them.
     */
    private volatile String machineId;

    private volatile String nodeId;

    private volatile boolean communicationActive;

    public AgentConfigurationChannel(AgentProperties agentProperties, ConfigurationContext configurationContext) {
        this.agentProperties = agentProperties;
        this.configurationContext = configurationContext;
    }

    /**
     * Registers this node (application, tier, node and host names) with the controller and keeps
     * the machine and node ids it answers.
     */
    public void registerNode() {
        try {
            // LinkedHashMap keeps the property elements in the order application, tier, node,
            // host.
            Map<String, String> request = new LinkedHashMap<String, String>();
            request.put("application", agentProperties.getApplicationName());
            request.put("tier", agentProperties.getTierName());
            request.put("node", agentProperties.getNodeName());
            // getLocalHost can throw UnknownHostException, which the catch below logs like any
            // other failure.
            request.put("host", InetAddress.getLocalHost().getHostName());
            IHttpExecutionResponse response = XMLPropertiesRequest.post(getControllerHost(), getControllerPort(),
                    "/controller/node-registration", "node-registration", request);
            // A transport exception and a non-OK status both become an IOException, so both reach
            // the single catch with the response's exception message.
            if (response.isExceptionHappened() || response.isStatusNotOk()) {
                throw new IOException("The controller answered with " + response.getExceptionMessage());
            }
            Map<String, String> answer = XMLPropertiesRequest.read(response);
            // Set only after the answer has parsed; an unreadable answer throws
            // ResponseReadException first and leaves the flag false.
            communicationActive = true;
            machineId = answer.get("machine-id");
            // Either id is null if the answer has no property of that name, leaving isInitialized
            // false while communication shows as active.
            nodeId = answer.get("node-id");
            logger.info("Registered node " + agentProperties.getNodeName() + " with the controller at " + getControllerHost()
                    + ":" + getControllerPort() + ": machine id " + machineId + ", node id " + nodeId);
        } catch (Exception e) {
            logger.warn("Unable to register node " + agentProperties.getNodeName() + " with the controller at "
                    + getControllerHost() + ":" + getControllerPort(), e);
        }
    }

    public boolean isInitialized() {
        return nodeId != null;
    }

    public boolean isControllerCommunicationActive() {
        return communicationActive;
    }

    public String getControllerHost() {
        return agentProperties.getControllerHost();
    }

    public int getControllerPort() {
        return agentProperties.getControllerPort();
    }

    public String getMachineID() {
        return machineId;
    }

    public String getNodeIDString() {
        return nodeId;
    }

    public ConfigurationContext getConfigurationContext() {
        return configurationContext;
    }
}
