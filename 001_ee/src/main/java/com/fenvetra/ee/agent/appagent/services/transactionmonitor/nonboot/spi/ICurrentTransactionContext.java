package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

/**
 * One running business transaction (BT) on one thread.
 */
public interface ICurrentTransactionContext
{
    BusinessTransaction getTransaction();

    /**
     * @return the context this one was copied from; contexts are not copied in this agent, so null
     */
    ICurrentTransactionContext getOriginalCTC();

    /**
     * @return true once an HTTP error code was recorded for this BT
     */
    boolean isErrorCodeSet();

    void setErrorCodeSet(boolean errorCodeSet);

    /**
     * Keeps the request the BT was started for.
     */
    void setPayload(Object payload);

    /**
     * Records the error of this BT; the first one is kept.
     */
    void addError(IErrorObject error);

    /**
     * Adds an ended exit call of this BT.
     */
    void addExitCall(SnapshotExitCall exitCall);

    /**
     * @return the exit calls of this BT that ended, in the order they ended
     */
    List<SnapshotExitCall> getExitCalls();

    /**
     * @return the registered ADD id of this BT's async exit in progress, or null
     */
    Long getAsyncExitAddId();

    void setAsyncExitAddId(Long addId);
}
