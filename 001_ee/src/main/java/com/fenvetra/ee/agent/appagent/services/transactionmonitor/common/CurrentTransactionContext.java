/*
 * Records one run of a BT: TransactionMonitor.startTransaction creates it, and endTransaction
 * reads it to log the duration, exit calls and error. Apart from the BT and entry type, every
 * field is volatile or a copy-on-write list, so values written on one thread are seen on another,
 * as when the run ends where an async payload completes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One run of a business transaction on one thread: its BT, entry type, start time, error and exit
 * calls.
 */
public class CurrentTransactionContext implements ICurrentTransactionContext
{
    private final BusinessTransaction transaction;
    private final String entryPointType;
    /**
     * Captured at construction; endTransaction subtracts it from the current clock time to report
     * the run's time.
     */
    private final long startTime = ClockUtils.getCurrentTime();
    private volatile boolean errorCodeSet;
    private volatile IErrorObject error;
    private volatile Object payload;
    /**
     * Copy-on-write: getExitCalls hands out this live list, and iterating it never throws
     * ConcurrentModificationException while another thread adds.
     */
    private final List<SnapshotExitCall> exitCalls = new CopyOnWriteArrayList<SnapshotExitCall>();
    private volatile Long asyncExitAddId;

    public CurrentTransactionContext(BusinessTransaction transaction, String entryPointType)
    {
        this.transaction = transaction;
        this.entryPointType = entryPointType;
    }

    public BusinessTransaction getTransaction()
    {
        return transaction;
    }

    public ICurrentTransactionContext getOriginalCTC()
    {
        return null;
    }

    public boolean isErrorCodeSet()
    {
        return errorCodeSet;
    }

    public void setErrorCodeSet(boolean errorCodeSet)
    {
        this.errorCodeSet = errorCodeSet;
    }

    public void setPayload(Object payload)
    {
        this.payload = payload;
    }

    /**
     * Keeps only the first error and drops later ones, so the logged error is the earliest one
     * reported.
     */
    public void addError(IErrorObject error)
    {
        if (this.error == null)
        {
            this.error = error;
        }
    }

    public String getEntryPointType()
    {
        return entryPointType;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public IErrorObject getError()
    {
        return error;
    }

    public void addExitCall(SnapshotExitCall exitCall)
    {
        exitCalls.add(exitCall);
    }

    public List<SnapshotExitCall> getExitCalls()
    {
        return exitCalls;
    }

    public Long getAsyncExitAddId()
    {
        return asyncExitAddId;
    }

    public void setAsyncExitAddId(Long addId)
    {
        this.asyncExitAddId = addId;
    }
}
