package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;

/**
 * An exit call in progress: made when the intercepted call begins, reported when it ends.
 */
public class CurrentExitCall
{
    private final TransactionExitPointType exitPointType;
    private final long startTime = ClockUtils.getCurrentTime();

    /**
     * @param interceptor the interceptor that intercepted the call; it gives the exit's type
     */
    protected CurrentExitCall(AFastTransactionExitPointInterceptor interceptor)
    {
        this.exitPointType = interceptor.getExitPointType();
    }

    public TransactionExitPointType getExitPointType()
    {
        return exitPointType;
    }

    public long getStartTime()
    {
        return startTime;
    }
}
