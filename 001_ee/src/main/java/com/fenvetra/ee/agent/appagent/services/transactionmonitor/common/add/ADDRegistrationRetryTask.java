/*
 * Retries registration of queued ADDs as one link in a chain of tasks, each holding its own
 * bounded queue sized for 500 ADDs. A run sends the whole queue through ADDRegistrationSender,
 * parses the reply with the REST request factory and checks it with the sender. Any failure along
 * the way logs a warning and leaves the queue untouched for the next run. ADDs returned with a
 * non-negative id leave the queue for the successful pool, while the rest move to the next task's
 * queue or, in the last task, stay in place.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.ChattyLogger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ADDRegistrationRetryTask implements IAgentRunnable {
    /**
     * Capacity given to each task's bounded queue.
     */
    private static final int QUEUE_UPPER_LIMIT = 500;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ADDRegistrationRetryTask");

    private final IConfigurationChannel configChannel;
    private final ADDRegistrationSender sender;
    private final IAgentRESTRequestFactory agentRestRequestFactory;
    private final ADDSuccessfulPool successfulPool;
    private final String name;

    /**
     * Pending ADDs; the whole collection is sent on every run, and entries leave it only when
     * registered or forwarded to the next task.
     */
    private final Collection<ApplicationDiagnosticData> addToRetry;
    /**
     * Next link in the retry chain; null marks the last task, whose unregistered ADDs stay queued.
     */
    private ADDRegistrationRetryTask nextTask;

    @Inject
    public ADDRegistrationRetryTask(IConfigurationChannel configurationChannel, ADDRegistrationSender sender, IAgentRESTRequestFactory agentRestRequestFactory, ADDSuccessfulPool successfulPool) {
        // Constructor used by injection; the task gets the name "no-name".
        this("no-name", configurationChannel, sender, agentRestRequestFactory, successfulPool);
    }

    public ADDRegistrationRetryTask(String taskName, IConfigurationChannel configurationChannel, ADDRegistrationSender sender, IAgentRESTRequestFactory agentRestRequestFactory, ADDSuccessfulPool successfulPool) {
        name = taskName;
        configChannel = configurationChannel;
        this.sender = sender;
        this.agentRestRequestFactory = agentRestRequestFactory;
        this.successfulPool = successfulPool;
        addToRetry =  new BoundedConcurrentLinkedQueue(QUEUE_UPPER_LIMIT);
    }

    /**
     * Must be set before the task runs for unregistered ADDs to be forwarded down the chain.
     */
    public void setNextTask(ADDRegistrationRetryTask nextTask) {
        this.nextTask = nextTask;
    }

    public void queueForRetry(List<ApplicationDiagnosticData> data) {
        addToRetry.addAll(data);
    }

    public void queueForRetry(ApplicationDiagnosticData data){
        addToRetry.add(data);
    }

    @VisibleForTesting
    protected boolean containsData(ApplicationDiagnosticData add){
        return addToRetry.contains(add);
    }

    @VisibleForTesting
    protected ADDRegistrationRetryTask getNextTask() {
        return nextTask;
    }

    public String getName() {
        return name;
    }

    @Override
    public void run() {
        retry();
    }

    public void retry(){
        // Returns before sending when the controller is unreachable; the queue keeps its ADDs for
        // the next run.
        if (!configChannel.isControllerCommunicationActive()) {
            logger.warn("For task " + getName() + ", ADD Registration Retry: Config channel is not initialized");
            return;
        }

        try {
            // Sends the live queue itself, and the same collection is later matched against the
            // reply.
            ADDRegistrationSender.ADDSenderResponse senderResponse = sender.sendADDRequest(new ChattyLogger(logger), addToRetry);

            if (senderResponse.errorOccurred) {
                logger.warn("For task " + getName() + ", Error has occurred during ADD registration.");
                return;
            }

            // A null result means the reply could not be read; the queue is left as it is.
            IBTRegistrationRequest response =  agentRestRequestFactory.getBTRegistrationResponse(senderResponse.response, logger);

            if(response == null){
                logger.warn("For task " + getName() + ", Error in response during ADD registration.");
                return;
            }

            // Null from checkADDRegistrationError means the status succeeded and the registered
            // map is non-null, so processing goes on.
            ADDRegistrationResponse addRegistrationResponse = sender.checkADDRegistrationError(senderResponse.request, response, logger);
            if(addRegistrationResponse == ADDRegistrationResponse.NULL_ADD_REGISTRATION_RESPONSE) {
                logger.warn("For task " + getName() + ", ADD registration retry failed with Controller.");
                return;
            }

            Map<ApplicationDiagnosticDataType, Map<String, Long>> registeredADDMap = response.getRegisteredApplicationDiagnosticDataMap();
            process(addToRetry, registeredADDMap);

        } catch (ResponseReadException e) {
            // A reply that cannot be read is logged as a warning and the queue stays unchanged.
            logger.warn("For task " + getName() + ", ADD registration retry is failing with Exception.", e);
        }
    }

    private void process(Collection<ApplicationDiagnosticData> originalADDs, Map<ApplicationDiagnosticDataType, Map<String, Long>> respondADDMap) {
        Map<String, Long> verified = validateADDResponse(respondADDMap);
        processValidAndQueueToRetryUnverified(originalADDs, verified);
    }


    private Map<String, Long> validateADDResponse(Map<ApplicationDiagnosticDataType, Map<String, Long>> respondADDMap)
    {
        Map<String, Long> verified = new HashMap<String, Long>();
        // Unlike the registration channel, negative ids are not told apart by value and nothing is
        // blacklisted; they only keep the key out of the verified map.
        for (ApplicationDiagnosticDataType type : respondADDMap.keySet()) {
            Map<String, Long> registeredADDs = respondADDMap.get(type);
            if (registeredADDs == null || registeredADDs.isEmpty()) {
                //do nothing
            }
            else{
                for (String key : registeredADDs.keySet()) {
                    Long id = registeredADDs.get(key);
                    if (id == null) {
                        logger.warn("For task " + getName() + ", Unexpected null id during ADD registration retry for ADD key ["+key+"]. Please verify controller logs for details on failure");
                    }
                    else{
                        long longId = id;

                        if (longId < 0) {
                            logger.debug("For task " + getName() + ", putting ADD " + key +" to the queue for retry.");
                        }
                        else
                        {
                            verified.put(key, id);
                        }
                    }
                }
            }
        }
        return verified;
    }

    private void processValidAndQueueToRetryUnverified(Collection<ApplicationDiagnosticData> originalADDs, Map<String, Long> verifiedADDs) {
        // Example: with queue {A, B}, verified {A: 7} and a next task set, A moves to the
        // successful pool and B to the next task's queue; without a next task, B stays and is sent
        // again on the next run.
        for(ApplicationDiagnosticData add : originalADDs) {
            String key = add.getKey();
            boolean valid = verifiedADDs.containsKey(key);
            if (valid) {
                addToRetry.remove(add);
                successfulPool.add(add);
            }
            else{
                if(nextTask != null) {
                    logger.debug("For task " + getName() + ", queue to retry ADD registration for "+add.getName());
                    addToRetry.remove(add);
                    nextTask.queueForRetry(add);
                }
                logger.info("Last task "+getName() +" in the ADD Registration Retry chain just finished running!");
                logger.info("There are currently " + addToRetry.size() +" to be retried next time.");
            }
        }

    }
}
