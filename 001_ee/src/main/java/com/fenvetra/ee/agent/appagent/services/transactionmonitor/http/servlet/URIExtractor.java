package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Finds the request URI that belongs to a servlet response.
 */
public interface URIExtractor
{
    /**
     * @return the URI, or null when it cannot be found
     */
    String getUri(IADLogger logger, Object servletResponse);
}
