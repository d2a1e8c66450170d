/*
 * Wraps the REST request factory passed at construction and returns that same instance from
 * agentRestRequestFactory, adding no behaviour of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;

/**
 * Gives the factories of the agent's requests to the controller.
 */
public class RestRequestFactory
{
    private final IAgentRESTRequestFactory agentRestRequestFactory;

    public RestRequestFactory(IAgentRESTRequestFactory agentRestRequestFactory) {
        this.agentRestRequestFactory = agentRestRequestFactory;
    }

    public IAgentRESTRequestFactory agentRestRequestFactory() {
        return agentRestRequestFactory;
    }
}
