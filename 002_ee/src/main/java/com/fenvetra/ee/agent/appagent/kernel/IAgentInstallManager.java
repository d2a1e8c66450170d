package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Where the agent keeps its files at run time.
 */
public interface IAgentInstallManager
{
    String getRuntimeConfDirectory();

    /**
     * @return the name of this node's directory under the runtime conf directory
     */
    String getNodeDirName();
}
