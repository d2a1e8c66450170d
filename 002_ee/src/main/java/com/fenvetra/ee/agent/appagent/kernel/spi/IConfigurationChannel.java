package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The agent's channel to the controller: where it is, and the ids the controller gave this node
 * when it registered.
 */
public interface IConfigurationChannel
{
    /**
     * @return true once the node is registered with the controller
     */
    boolean isInitialized();

    /**
     * @return true once the controller answered the node's registration
     */
    boolean isControllerCommunicationActive();

    String getControllerHost();

    int getControllerPort();

    String getMachineID();

    String getNodeIDString();

    ConfigurationContext getConfigurationContext();
}
