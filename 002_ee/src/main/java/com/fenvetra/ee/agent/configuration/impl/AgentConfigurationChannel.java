package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriter;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The agent's channel to the controller. Requests and answers are XML documents of
 * property elements (name, value), sent by HTTP POST.
 */
public class AgentConfigurationChannel implements IConfigurationChannel
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.AgentConfigurationChannel");

    static final String NODE_REGISTRATION_PATH = "/controller/node-registration";

    private static final int TIMEOUT_MS = 10000;

    private final AgentProperties agentProperties;

    private volatile String machineId;

    private volatile String nodeId;

    private volatile boolean communicationActive;

    public AgentConfigurationChannel(AgentProperties agentProperties) {
        this.agentProperties = agentProperties;
    }

    /**
     * Registers this node (application, tier, node and host names) with the controller and keeps
     * the machine and node ids it answers.
     */
    public void registerNode() {
        try {
            Map<String, String> request = new LinkedHashMap<String, String>();
            request.put("application", agentProperties.getApplicationName());
            request.put("tier", agentProperties.getTierName());
            request.put("node", agentProperties.getNodeName());
            request.put("host", InetAddress.getLocalHost().getHostName());
            Map<String, String> answer = exchange(NODE_REGISTRATION_PATH, "node-registration", request);
            machineId = answer.get("machine-id");
            nodeId = answer.get("node-id");
            logger.info("Registered node " + agentProperties.getNodeName() + " with the controller at " + getControllerHost()
                    + ":" + getControllerPort() + ": machine id " + machineId + ", node id " + nodeId);
        } catch (Exception e) {
            logger.warn("Unable to register node " + agentProperties.getNodeName() + " with the controller at "
                    + getControllerHost() + ":" + getControllerPort(), e);
        }
    }

    /**
     * Posts the request properties under a root element of that name.
     *
     * @return the properties the controller answered
     */
    Map<String, String> exchange(String path, String rootName, Map<String, String> request) throws Exception {
        communicationActive = false;
        XMLWriter writer = new XMLWriter();
        Element root = writer.getDocument().createElement(rootName);
        writer.getDocument().appendChild(root);
        for (Map.Entry<String, String> property : request.entrySet()) {
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("name", property.getKey());
            attributes.put("value", property.getValue());
            writer.addTextNode(root, "property", attributes);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL("http", getControllerHost(), getControllerPort(), path).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/xml");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            XMLWriter.saveToStream(root, out);
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("The controller answered " + path + " with HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            Element answer = XMLParseUtility.getXmlDocumentFromStream(in).getDocumentElement();
            Map<String, String> properties = XMLParseUtility.getPropertiesForElementAsMap(answer, "property");
            communicationActive = true;
            return properties;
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
}
