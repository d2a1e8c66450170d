package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition;

import java.util.Collections;
import java.util.Set;

/**
 * The agent's discovery settings of an entry point.
 */
public class AgentMatchPointDiscoveryConfig
{
    private volatile Set<String> excludedClasses = Collections.emptySet();

    /**
     * @return the classes whose requests are not discovered as BTs
     */
    public Set<String> getExcludedClasses()
    {
        return excludedClasses;
    }

    public void setExcludedClasses(Set<String> excludedClasses)
    {
        this.excludedClasses = excludedClasses;
    }
}
