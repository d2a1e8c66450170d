package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * A request whose BT identification was deferred to the next entry on the thread.
 */
public interface ICurrentRequestContext
{
    String getEntryPointType();

    BusinessTransactionType getBusinessTransactionType();

    /**
     * @return the name the BT takes when the next entry accepts the request
     */
    String getInitialName();

    /**
     * @return the request given with the deferral, or null
     */
    ServletRequest getServletRequest();

    /**
     * @return true when the servlet entry names the BT from the request instead of the initial name
     */
    boolean isServletRequestCallMustNameTransaction();

    void setServletRequestCallMustNameTransaction(boolean mustName);

    void setServletMatchRuleRequiringDeferredID(ServletMatchRule rule);
}
