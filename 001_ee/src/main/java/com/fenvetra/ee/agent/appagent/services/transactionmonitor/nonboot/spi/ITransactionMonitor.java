package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * The transaction monitor as the agent's own classes see it: the business transactions (BTs)
 * running on the calling thread and the settings they are monitored with.
 */
public interface ITransactionMonitor extends ITransactionMonitorBase
{
    /**
     * @return the BT running on this thread, or null
     */
    ICurrentTransactionContext getCurrentTransaction();

    IBTContext getBTContext();

    /**
     * @return the request context of this thread's BT context, or null
     */
    ICurrentRequestContext getCurrentRequestContext();

    /**
     * Makes a new request context on this thread's BT context; the BT that the next entry starts
     * takes its types and initial name.
     */
    void setCurrentRequestContext(String entryPointType, BusinessTransactionType btType, ServletMatchRule rule,
                                  String initialName);

    /**
     * Starts a BT named name on this thread.
     */
    void startTransaction(String entryPointType, BusinessTransactionType btType, String name);

    /**
     * Ends this thread's BT, logs its one line and clears the BT context.
     */
    void endTransaction();

    boolean isEnableDefaultHTTPErrorCode();

    boolean isCaptureErrorURLs();

    /**
     * @return the servlet entry's match point config; its discovery config is an
     *         AgentMatchPointDiscoveryConfig
     */
    TransactionMatchPointConfig getServletMatchPointConfig();
}
