package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the id each async exit ADD got from the controller. ADDs not registered yet are queued,
 * and run() (scheduled) registers the queue in one batch through ADDRegistrationChannel. An ADD
 * stays queued until it has an id; the channel skips it while it is blacklisted.
 */
public class AsyncExitADDRegistrar implements IAgentRunnable
{
    public static final int REGISTRATION_INTERVAL_SEC = 5;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.AsyncExitADDRegistrar");

    private final ADDRegistrationChannel channel;
    private final Map<String, Long> registeredIds = new ConcurrentHashMap<String, Long>();
    private final Map<String, ApplicationDiagnosticData> queued = new ConcurrentHashMap<String, ApplicationDiagnosticData>();

    public AsyncExitADDRegistrar(ADDRegistrationChannel channel) {
        this.channel = channel;
    }

    /**
     * @return the id the controller gave the ADD, or null, the ADD then being queued
     */
    public Long getRegisteredIdOrQueueForRegistration(ADDRegistrationInfo info) {
        ApplicationDiagnosticData add = info.getADD();
        Long id = registeredIds.get(add.getKey());
        if (id == null) {
            queued.putIfAbsent(add.getKey(), add);
        }
        return id;
    }

    @Override
    public void run() {
        List<ApplicationDiagnosticData> adds = new ArrayList<ApplicationDiagnosticData>(queued.values());
        if (adds.isEmpty()) {
            return;
        }
        ADDRegistrationResponse response = channel.registerWithController(adds, logger);
        Map<String, Long> verified = response.getVerifiedRegisteredADDs();
        if (verified != null) {
            registeredIds.putAll(verified);
            queued.keySet().removeAll(verified.keySet());
            logger.info("Registered ADD ids " + verified + ", refused for the controller's limit "
                    + response.getControllerLimitedADDKeyList());
        }
    }
}
