/*
 * Carries what a deferred identification fixed for the BT that a later entry may start: entry
 * type, BT type, initial name and the servlet request. BTContext deferral and
 * TransactionMonitor.setCurrentRequestContext create it; ATransactionAcceptor reads the entry
 * type, BT type and name when subordinateCallCreatesTransaction is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * A request whose BT identification was deferred: the initial name it was deferred with.
 */
public class RequestContext implements ICurrentRequestContext
{
    private final String entryPointType;
    private final BusinessTransactionType btType;
    private final String initialName;
    /**
     * Null when created through TransactionMonitor.setCurrentRequestContext.
     */
    private final ServletRequest servletRequest;
    /**
     * When true, the acceptor ignores this context and names the BT with the entry's matcher
     * instead.
     */
    private volatile boolean mustName;
    private volatile ServletMatchRule deferredRule;

    public RequestContext(String entryPointType, BusinessTransactionType btType, String initialName,
                          ServletRequest servletRequest)
    {
        this.entryPointType = entryPointType;
        this.btType = btType;
        this.initialName = initialName;
        this.servletRequest = servletRequest;
    }

    public String getEntryPointType()
    {
        return entryPointType;
    }

    public BusinessTransactionType getBusinessTransactionType()
    {
        return btType;
    }

    public String getInitialName()
    {
        return initialName;
    }

    public ServletRequest getServletRequest()
    {
        return servletRequest;
    }

    public boolean isServletRequestCallMustNameTransaction()
    {
        return mustName;
    }

    public void setServletRequestCallMustNameTransaction(boolean mustName)
    {
        this.mustName = mustName;
    }

    public void setServletMatchRuleRequiringDeferredID(ServletMatchRule rule)
    {
        this.deferredRule = rule;
    }
}
