package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

/**
 * Gives the URI a servlet request is named by: its request URI without path parameters
 * (";jsessionid=..."), "/" when it has none.
 */
public class URINamingScheme
{
    public URINamingScheme(ITransactionMonitor transactionMonitor)
    {
    }

    /**
     * The agent properties hold no naming settings.
     */
    public URINamingScheme(ITransactionMonitor transactionMonitor, AgentProperties agentProperties)
    {
    }

    public String getURI(ServletRequest request)
    {
        String uri = request.getURI();
        int pathParams = uri == null ? -1 : uri.indexOf(';');
        if (pathParams >= 0)
        {
            uri = uri.substring(0, pathParams);
        }
        return uri == null || uri.isEmpty() ? "/" : uri;
    }
}
