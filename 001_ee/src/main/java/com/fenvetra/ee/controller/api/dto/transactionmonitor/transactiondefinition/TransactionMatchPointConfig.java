package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * The match point config of an entry point.
 */
public class TransactionMatchPointConfig
{
    private final Object discoveryConfig;

    public TransactionMatchPointConfig(Object discoveryConfig)
    {
        this.discoveryConfig = discoveryConfig;
    }

    /**
     * @return the discovery settings; the agent keeps its own AgentMatchPointDiscoveryConfig here
     */
    public Object getDiscoveryConfig()
    {
        return discoveryConfig;
    }
}
