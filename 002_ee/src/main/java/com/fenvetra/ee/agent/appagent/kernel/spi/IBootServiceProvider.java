package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;

/**
 * The services the kernel offers to the classes on the boot class path.
 */
public interface IBootServiceProvider
{
    ITransactionMonitorBase getTransactionMonitor();

    Service getServiceForName(String name);

    boolean isInPreMain();

    boolean isRunningAtJVMInit();

    boolean agentDebugEventSenderHasLogListeners();

    AgentDebugEventSender getDebugEventSender();
}
