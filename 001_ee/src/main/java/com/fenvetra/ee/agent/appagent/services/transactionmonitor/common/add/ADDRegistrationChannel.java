/*
 * Registers ADDs with the controller on each call to registerWithController, and keeps a blacklist
 * of ADD keys the controller did not register so later calls filter them out. Each call first
 * drains the retry coordinator's successful pool, removing those keys from the blacklist. It then
 * checks controller communication and the blacklist cap before sending the non-blacklisted ADDs
 * through ADDRegistrationSender. Non-negative ids in the checked reply become the returned
 * registration map, keys with id -3 are reported as controller-limited, and every sent key without
 * a non-negative id is blacklisted and handed to the retry coordinator. Refusing a key at the cap
 * sets blacklistLimitHit, which makes registration return the null response until removals bring
 * the size below the cap or hotDisable clears everything.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTRegistrationChannelDebugHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RestRequestFactory;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.log4j.ChattyLogger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ADDRegistrationChannel
{
    /**
     * Caps how many null registration responses in a row produce a warning; the counter resets
     * after any readable response.
     */
    private static final int BAD_RESPONSE_MAX_WARNINGS = 5;
    private static final int DEFAULT_ADD_BLACKLIST_LIMIT = 500;
    /**
     * Maximum number of blacklisted keys, shared by all instances; with 500, a key is refused once
     * the set already holds 500 entries.
     */
    protected static int addBlacklistLimit = DEFAULT_ADD_BLACKLIST_LIMIT;

    private RestRequestFactory restRequestFactory;

    private BTRegistrationChannelDebugHelper btRegistrationChannelDebugHelper;

    private ADDRegistrationSender addRegistrationSender;
    private ADDRetryCoordinator addRetryCoordinator;

    /**
     * Configuration channel
     */
    private IConfigurationChannel configChannel;

    /**
     * Keys of ADDs the controller did not register; filterOutBlacklistToRegister drops every ADD
     * whose key is in this set.
     */
    protected ADConcurrentSet<String> blacklistedADDs;

    /**
     * Set when blackListADD refuses a key at the cap, and cleared by removeFromBlacklist or reset;
     * volatile because the registration path reads it while the blacklist methods write it.
     */
    protected volatile boolean blacklistLimitHit = false;

    /**
     * Counts null registration responses since the last readable one.
     */
    private int numBadResponseWarningsIssued = 0;

    //~--- constructors ---------------------------------------------------

    @Inject
    public ADDRegistrationChannel(IConfigurationChannel configChannel,
                                  RestRequestFactory restRequestFactory,
                                  BTRegistrationChannelDebugHelper btRegistrationChannelDebugHelper,
                                  ADDRegistrationSender addRegistrationSender,
                                  ADDRetryCoordinator addRetryCoordinator
                                 )
    {
        super();

        this.configChannel = configChannel;
        this.restRequestFactory = restRequestFactory;
        this.btRegistrationChannelDebugHelper = btRegistrationChannelDebugHelper;

        blacklistedADDs = new ADConcurrentSet<String>();

        this.addRegistrationSender = addRegistrationSender;

        this.addRetryCoordinator  = addRetryCoordinator;

        // Instantiate the retry queue for ADDs that failed to register
        addRetryCoordinator.create();
    }

    //~--- get methods ----------------------------------------------------

    /**
     * @return <code>true</code> if the channel is initialized.
     */
    public boolean isInitialized()
    {
        return configChannel.isInitialized();
    }

    /**
     * @return <code>true</code> if the channel is connected to the server.
     */
    public boolean isControllerCommunicationActive()
    {
        return configChannel.isControllerCommunicationActive();
    }

    //~--- methods --------------------------------------------------------

    /**
     * @param addsToRegister
     * @param logger
     * @return Response object containing new ADD registration map and list of ADD
     *         not registered due to requests exceeds configured limits.
     */
    public ADDRegistrationResponse registerWithController(List<ApplicationDiagnosticData> addsToRegister, IADLogger logger)
    {

        // Successful ADDs get cleared from the blacklist, which holds their keys
        ADDSuccessfulPool pool = addRetryCoordinator.getSuccessfulPool();
        // The pool is drained before the communication and cap checks so that ADDs the retry tasks
        // registered can shrink the blacklist and clear blacklistLimitHit in this same call, even
        // when the controller is currently unreachable.
        do{
            if(pool.isEmpty())
                break;

            ApplicationDiagnosticData success = pool.poll();
            removeFromBlacklist(success.getKey());
        }while(true);

        if (!configChannel.isControllerCommunicationActive())
        {
            logger.debug("Config channel is not initialized");

            return ADDRegistrationResponse.getNullADDRegistrationResponse();
        }


        if (blacklistLimitHit)
        {
            String message = "ADD blacklist limit reached. No new ADDs will be registered.";
            sendEventForBlacklistCapIfNeeded(message);

            logger.debug("ADD blacklist limit reached. No new ADDs will be registered.");
            return ADDRegistrationResponse.getNullADDRegistrationResponse();
        }
        try
        {
            List<ApplicationDiagnosticData> toRegister = filterOutBlacklistToRegister(addsToRegister, logger);

            // When the input is empty or every ADD is blacklisted, no request is sent and the null
            // response is returned at the end of the method.
            if(toRegister.size() > 0)
            {
                logger.info("Sending " + toRegister.size() + " ADDs to register: " + CollectionHelper.collectionToString(toRegister));
                ADDRegistrationSender.ADDSenderResponse addSenderResponse =  addRegistrationSender.sendADDRequest(logger, toRegister);
                // errorOccurred means the HTTP call threw or returned a non-OK status; nothing is
                // blacklisted in that case, so the same ADDs are sent again on the next call.
                if(addSenderResponse.errorOccurred){
                    logger.warn("Error has occurred during ADD registration.");
                    return ADDRegistrationResponse.getNullADDRegistrationResponse();
                }

                // Only the keys sent are checked against the response; the blacklisted ones stay as
                // they are.
                return processADDRegistrationResponse(toRegister, logger, addSenderResponse.request, addSenderResponse.response);

            }
        }
        catch (ResponseReadException e)
        {
            // A response that cannot be read is logged and yields the null response, with no ADD
            // blacklisted.
            logger.error("Error in processing response from controller", e);
        }

        return ADDRegistrationResponse.getNullADDRegistrationResponse();
    }

    private ADDRegistrationResponse processADDRegistrationResponse(List<ApplicationDiagnosticData> addsToRegister,
                                                                   IADLogger logger,
                                                                   IBTRegistrationRequest request, IHttpExecutionResponse response)
            throws ResponseReadException {
        // Converts the raw HTTP response into the registration response object; a null result
        // means it could not be read.
        IBTRegistrationRequest registrationResponse = getBtRegistrationResponse(new ChattyLogger(logger), response);


        // The debug helper sees the request, the reply and the sent ADDs only while BT channel
        // listeners are registered.
        if (AgentDebugEventSender.hasBTChannelListeners)
        {
            btRegistrationChannelDebugHelper.handleBTRegistrationResponse(request, registrationResponse, addsToRegister);
        }

        if (registrationResponse == null)
        {
            // The post-increment compares the old count, so warnings go out for the first five
            // null responses in a row (counts 0 to 4) and stay suppressed until a readable
            // response resets the count.
            if (numBadResponseWarningsIssued++ < BAD_RESPONSE_MAX_WARNINGS)
            {
                logger.warn("Unable to get BTRegistrationResponse from controller");
            }
            return ADDRegistrationResponse.getNullADDRegistrationResponse();
        }

        numBadResponseWarningsIssued = 0;

        // checkADDRegistrationError returns null when the status succeeded and the registered map
        // is non-null, so the map read below can be iterated without a null check.
        ADDRegistrationResponse addRegistrationResponse = addRegistrationSender.checkADDRegistrationError(request, registrationResponse, logger);
        if(addRegistrationResponse == ADDRegistrationResponse.NULL_ADD_REGISTRATION_RESPONSE)
            return addRegistrationResponse;

        List<String> controllerLimitedADDKeyList = new ArrayList<String>();

        Map<ApplicationDiagnosticDataType, Map<String, Long>> registeredADDMap = registrationResponse.getRegisteredApplicationDiagnosticDataMap();

        Map<String, Long> verifiedRegisteredADDs = verifyApplicationDiagnosticDataIds(
                addsToRegister, logger, registeredADDMap, controllerLimitedADDKeyList);

        // Example: sending A, B and C with a reply of {A: 12, B: -3} gives the verified map {A:
        // 12} and the limited list [B]; B and C are then blacklisted and queued for retry.
        blacklistUnverifiedADDIds(addsToRegister, logger, verifiedRegisteredADDs);

        return new ADDRegistrationResponse(verifiedRegisteredADDs, controllerLimitedADDKeyList);

    }


    private Map<String, Long> verifyApplicationDiagnosticDataIds(List<ApplicationDiagnosticData> addsToRegister, IADLogger logger,
                                                                 Map<ApplicationDiagnosticDataType, Map<String, Long>> registeredADDMap,
                                                                 List<String> controllerLimitedADDKeyList)
    {
        Map<String, Long> verifiedRegisteredADDs = new HashMap<String, Long>();
        // A type whose map is null or empty only logs an error here; its keys end up missing from
        // the verified map and are blacklisted by the next step.
        for (ApplicationDiagnosticDataType type : registeredADDMap.keySet())
        {
            Map<String, Long> registeredADDs = registeredADDMap.get(type);
            if (registeredADDs == null || registeredADDs.size() == 0)
            {
                logger.error("Controller failed to register ADDs type ["+type+"], ADDs sent for registration "+ addsToRegister);
            }
            else
            {
                for (String key : registeredADDs.keySet())
                {
                    Long id = registeredADDs.get(key);

                    if (id != null)
                    {
                        long longId = id;

                        // A negative id keeps the key out of the verified map, which is what makes
                        // blacklistUnverifiedADDIds blacklist and retry it.
                        if (longId < 0)
                        {
                            logger.warn("ADD " + key + " has been flagged for blacklisting. Registration will not be re-attempted until agent reset.");

                            // -3 marks an ADD the controller refused because its limit was reached
                            if(longId == -3L)
                            {
                                controllerLimitedADDKeyList.add(key);
                            }
                        }
                        else
                        {
                            verifiedRegisteredADDs.put(key, id);
                        }
                    } else {
                        // A null id also leaves the key unverified, so it is blacklisted
                        // afterwards in the same way.
                        logger.warn("Error in registering " + EnumHelper.getNameForEnumConstant(type, type) + " ADD [" + key + "]. Please verify controller logs for details on failure");
                    }
                }
            }
        }
        return verifiedRegisteredADDs;
    }


    /**
     * Blacklists the ADDs the controller did not register and queues them for retry.
     *
     * @param verifiedRegisteredADDs
     * @param logger
     * @param adds
     */
    private void blacklistUnverifiedADDIds(List<ApplicationDiagnosticData> adds,
                                           IADLogger logger,
                                           Map<String, Long> verifiedRegisteredADDs)
    {
        // Each sent ADD is matched by key; one with a negative or null id, or missing from the
        // reply, counts as unverified.
        for (ApplicationDiagnosticData add : adds)
        {
            String key = add.getKey();
            if (!verifiedRegisteredADDs.containsKey(key))
            {
                logger.warn("ADD " + add.getName() + " failed to register w/ the Controller");
                blackListADD(key, logger);
                // The ADD is queued for retry even when blackListADD refused it because the cap
                // was reached.
                addRetryCoordinator.retryADD(add);
            }
        }
    }

    /**
     * Keeps the input order; duplicates of a key that is not blacklisted all pass through.
     */
    private List<ApplicationDiagnosticData> filterOutBlacklistToRegister(List<ApplicationDiagnosticData> adds, IADLogger logger){
        List<ApplicationDiagnosticData> toRegister = new ArrayList<ApplicationDiagnosticData>();
        for (ApplicationDiagnosticData add : adds)
        {
            String key = add.getKey();

            if (blacklistedADDs.contains(key))
            {
                logger.debug("ADD "+ key +" is blacklisted from ADD registration. Will not re-attempt to register");
                continue;
            }

            toRegister.add(add);
        }
        return toRegister;

    }


    /**
     * Builds a registration request addressed to the controller host, port and machine ID held by
     * the configuration channel.
     */
    protected IBTRegistrationRequest getBtRegistrationRequest(ILogger iLogger)
    {
        return this.restRequestFactory.agentRestRequestFactory().getBTRegistrationRequest(
                this.configChannel.getControllerHost(), this.configChannel.getControllerPort(),
                this.configChannel.getMachineID(), iLogger);
    }


    /**
     * Parsing can throw ResponseReadException, which registerWithController catches and logs.
     */
    protected IBTRegistrationRequest getBtRegistrationResponse(ILogger iLogger,
                                                               IHttpExecutionResponse executionResponse)
            throws ResponseReadException
    {
        return this.restRequestFactory.agentRestRequestFactory().getBTRegistrationResponse(executionResponse, iLogger);
    }

    protected void blackListADD(String key, ILogger logger){
        // Refuses the key when storing it would exceed the cap: with a limit of 500 and 500
        // entries, 501 > 500, so the flag is set instead; with 499 entries the key is stored,
        // reaching 500.
        if(blacklistedADDs.size()+1 > addBlacklistLimit)
        {
            String message = "ADD registration blacklist limit reached. Future ADDs will not be registered.";
            logger.warn("ADD registration blacklist limit reached. Future ADDs will not be registered.");
            sendEventForBlacklistCapIfNeeded(message);
            blacklistLimitHit = true;
            return;
        }
        blacklistedADDs.add(key);
    }

    protected boolean removeFromBlacklist(String key){
        // The flag is re-evaluated even when the key was absent; at 500 entries, removing one
        // leaves 499, below 500, so blacklistLimitHit becomes false and the next registration call
        // goes ahead.
        boolean removed = blacklistedADDs.remove(key);
        int blacklistSize =  blacklistedADDs.size();
        if(blacklistSize < addBlacklistLimit){
            blacklistLimitHit = false;
        }
        return removed;
    }

    protected void sendEventForBlacklistCapIfNeeded(String message)
    {
        // Called on every refused key and on every registration attempt while the cap is hit; the
        // time check below throttles how often an event is actually raised.
        IEventGenerationService egs = configChannel.getConfigurationContext().getLifeCycleManager().getEventHandler().getEventService();
        final EventType type = EventType.AGENT_ADD_BLACKLIST_REG_LIMIT_REACHED;

        // at most one event every fifteen minutes
        if(egs.getInternalEventGenerator().lastEventTimedOut(type,  900000))
        {
            // The event details list every blacklisted key as one comma-separated string.
            Map<String, String> details = new HashMap<String, String>();
            details.put("Blacklisted ADDs", StringOperations.convertToCommaSeparateString(blacklistedADDs.getProperSet()));
            egs.getInternalEventGenerator().throwCappedInternalEvent(type, message, details);
        }
    }

    /**
     * Empties the blacklist and clears the limit flag; the retry queues and the bad-response
     * counter are left as they are.
     */
    private void reset() {
        blacklistedADDs.clear();
        blacklistLimitHit=false;
    }

    public void hotDisable() {
       reset();
    }

    /**
     * Nothing is restored on enable; the blacklist simply starts refilling from the next failures.
     */
    public void hotEnable() {}
}
