package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Matches an entry point's payloads to business transactions.
 */
public interface IMatchPointRuleMatcher
{
    /**
     * @return the config the entry's payloads are matched with
     */
    TransactionMatchPointConfig getMatchPointConfig();

    /**
     * @return the name of the BT the payload belongs to, never null
     */
    String getTransactionName(IMatchPointPayload payload);
}
