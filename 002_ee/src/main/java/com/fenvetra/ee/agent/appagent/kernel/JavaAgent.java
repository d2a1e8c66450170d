package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * The agent's kernel, loaded by the agent class loader and started by the premain.
 */
public class JavaAgent implements IJavaAgent
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JavaAgent");

    private volatile boolean initialized;

    /**
     * Sets up the log file and the node's directory, builds the agent through LifeCycleManager,
     * hands it to the boot classes and starts it.
     */
    public void start(Instrumentation instrumentation, String agentArgs, String agentVersion) throws Exception {
        AgentProperties agentProperties = AgentProperties.create(agentArgs);
        AgentInstallManager installManager = new AgentInstallManager(agentProperties);
        ADLoggerFactory.addFileAppender(installManager.getLogsDirectory());
        // The node's conf directory, where the dynamic rules are written.
        new File(installManager.getRuntimeConfDirectory(), installManager.getNodeDirName()).mkdirs();
        logger.info("Starting agent version " + agentVersion + ", kernel loaded by "
                + getClass().getClassLoader().getClass().getName());

        LifeCycleManager lifeCycleManager = new LifeCycleManager(instrumentation, agentProperties, installManager);
        IJavaAgentBootExtension bootExtension = JavaAgentBootExtension.getInstance();
        bootExtension.setJavaAgent(this);
        bootExtension.setBootServiceProvider(lifeCycleManager);
        lifeCycleManager.start();
        initialized = true;
        logger.info("Agent started for node " + agentProperties.getNodeName());
    }

    public boolean isInitializedInstance() {
        return initialized;
    }
}
