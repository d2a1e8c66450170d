/*
 * Contract for a holder of agent-wide objects, namely the IJavaAgent, the boot service provider
 * and the transaction monitor. It also answers Java version and startup-phase questions for code
 * that reaches it through the boot classloader.
 */
package com.fenvetra.ee.agent.appagent.kernel.boot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;

/**
 * Container class for objects that need to be accessed by services loaded with the boot classloader.
 */
public interface IJavaAgentBootExtension {
    /**
     * Only the agent and the boot service provider have setters. The transaction monitor and named
     * services can only be read, so an implementation must obtain them from elsewhere.
     */
    IJavaAgent getJavaAgent();
    public void setJavaAgent(IJavaAgent javaAgent);
    ITransactionMonitorBase getTransactionMonitor();
    IBootServiceProvider getBootServiceProvider();
    void setBootServiceProvider(IBootServiceProvider bootServiceProvider);
    Service getServiceForName(String name);
    boolean isJava8();
    boolean isJava9orGreater();
    boolean isInPreMain();
    boolean isRunningAtJVMInit();
}
