package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * Names the backend (the called server) of an exit call.
 */
public interface IFastBackendResolver
{
    String getBackendName(CurrentExitCall exitCall);
}
