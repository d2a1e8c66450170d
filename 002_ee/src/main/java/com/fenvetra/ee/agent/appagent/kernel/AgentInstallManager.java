/*
 * Paths under AgentProperties.getRuntimeDir: conf and logs are fixed subdirectories of it, and the
 * node's directory name is the node name, which defaults to node1.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import java.io.File;

/**
 * The agent's runtime directory holds conf/NODE (the node's configuration) and logs.
 */
public class AgentInstallManager implements IAgentInstallManager
{
    private final AgentProperties agentProperties;

    public AgentInstallManager(AgentProperties agentProperties) {
        this.agentProperties = agentProperties;
    }

    public String getRuntimeConfDirectory() {
        return new File(agentProperties.getRuntimeDir(), "conf").getPath();
    }

    public String getNodeDirName() {
        return agentProperties.getNodeName();
    }

    public File getLogsDirectory() {
        return new File(agentProperties.getRuntimeDir(), "logs");
    }
}
