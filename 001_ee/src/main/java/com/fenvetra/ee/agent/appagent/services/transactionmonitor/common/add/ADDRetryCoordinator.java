package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

import java.util.concurrent.TimeUnit;

/**
 * Retries the ADDs that failed to register through a chain of retry tasks, each run at its own
 * interval, longer down the chain. Failures move down the chain; successes go to the shared pool.
 */
public class ADDRetryCoordinator
{
    private static final int[] RETRY_INTERVALS_SEC = {60, 300, 900};

    private final IConfigurationChannel configChannel;
    private final ADDRegistrationSender sender;
    private final IAgentRESTRequestFactory agentRestRequestFactory;
    private final ADDSuccessfulPool successfulPool;
    private final IAgentSchedulerManager schedulerManager;

    ADDRegistrationRetryTask firstTask;

    public ADDRetryCoordinator(IConfigurationChannel configChannel, ADDRegistrationSender sender,
                               IAgentRESTRequestFactory agentRestRequestFactory, ADDSuccessfulPool successfulPool,
                               IAgentSchedulerManager schedulerManager) {
        this.configChannel = configChannel;
        this.sender = sender;
        this.agentRestRequestFactory = agentRestRequestFactory;
        this.successfulPool = successfulPool;
        this.schedulerManager = schedulerManager;
    }

    /**
     * Builds the chain from its last task back and schedules each task.
     */
    public void create() {
        ADDRegistrationRetryTask next = null;
        for (int i = RETRY_INTERVALS_SEC.length - 1; i >= 0; i--) {
            int interval = RETRY_INTERVALS_SEC[i];
            ADDRegistrationRetryTask task = new ADDRegistrationRetryTask("ADDRetry" + interval + "s", configChannel, sender,
                    agentRestRequestFactory, successfulPool);
            task.setNextTask(next);
            schedulerManager.scheduleAtFixedRate(task, interval, interval, TimeUnit.SECONDS);
            next = task;
        }
        firstTask = next;
    }

    public void retryADD(ApplicationDiagnosticData add) {
        firstTask.queueForRetry(add);
    }

    public ADDSuccessfulPool getSuccessfulPool() {
        return successfulPool;
    }
}
