/*
 * Names servlet BTs for the entry-point matching. The match point config is read from the
 * transaction monitor on each call. A name is made in two steps: URINamingScheme drops path
 * parameters and turns an empty or null URI into "/", then URIPrefixNamingScheme keeps the first
 * two non-empty segments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URINamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URIPrefixNamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Matches servlet requests: each is named by the prefix of its URI.
 */
public class ServletMatcher implements IMatchPointRuleMatcher
{
    private final ITransactionMonitor transactionMonitor;
    private final URINamingScheme uriNamingScheme;
    private final URIPrefixNamingScheme uriPrefixNamingScheme;

    public ServletMatcher(ITransactionMonitor transactionMonitor, URINamingScheme uriNamingScheme,
                          URIPrefixNamingScheme uriPrefixNamingScheme)
    {
        this.transactionMonitor = transactionMonitor;
        this.uriNamingScheme = uriNamingScheme;
        this.uriPrefixNamingScheme = uriPrefixNamingScheme;
    }

    public TransactionMatchPointConfig getMatchPointConfig()
    {
        return transactionMonitor.getServletMatchPointConfig();
    }

    public String getTransactionName(IMatchPointPayload payload)
    {
        // The payload must be a ServletRequest, or the cast throws. For example,
        // "/shop/cart/items;jsessionid=x" becomes "/shop/cart/items" and is then named
        // "/shop/cart".
        return uriPrefixNamingScheme.getName(uriNamingScheme.getURI((ServletRequest) payload));
    }
}
