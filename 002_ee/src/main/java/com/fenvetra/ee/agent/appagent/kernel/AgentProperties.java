package com.fenvetra.ee.agent.appagent.kernel;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent's settings: the system property fenvetra.KEY, else KEY=value in the agent's
 * arguments (comma separated), else the default.
 */
public class AgentProperties
{
    private static volatile AgentProperties instance = new AgentProperties(null);

    private final Map<String, String> agentArgs = new HashMap<String, String>();

    AgentProperties(String agentArgs) {
        if (agentArgs != null) {
            for (String arg : agentArgs.split(",")) {
                int eq = arg.indexOf('=');
                if (eq > 0) {
                    this.agentArgs.put(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
                }
            }
        }
    }

    /**
     * Makes the properties read with these agent arguments the instance getInstance returns.
     */
    public static AgentProperties create(String agentArgs) {
        instance = new AgentProperties(agentArgs);
        return instance;
    }

    public static AgentProperties getInstance() {
        return instance;
    }

    /**
     * @return the value of fenvetra.KEY, or null when it is not set
     */
    public String getProperty(String key) {
        return System.getProperty("fenvetra." + key, agentArgs.get(key));
    }

    private String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value != null ? value : defaultValue;
    }

    public String getControllerHost() {
        return getProperty("controller.host", "localhost");
    }

    public int getControllerPort() {
        return Integer.parseInt(getProperty("controller.port", "8090"));
    }

    public String getApplicationName() {
        return getProperty("application.name", "example");
    }

    public String getTierName() {
        return getProperty("tier.name", "web");
    }

    public String getNodeName() {
        return getProperty("node.name", "node1");
    }

    /**
     * @return the directory of the agent's logs and configuration; by default the directory the
     *         agent jar is in
     */
    public String getRuntimeDir() {
        String dir = getProperty("agent.runtime.dir");
        if (dir != null) {
            return dir;
        }
        try {
            return new File(AgentProperties.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This is the Java agent.
     */
    public boolean isPythonAgent() {
        return false;
    }
}
