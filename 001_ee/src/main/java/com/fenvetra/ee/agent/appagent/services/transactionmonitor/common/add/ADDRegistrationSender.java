/*
 * Builds and sends one BT registration request carrying a collection of ADDs to the controller,
 * and checks the parsed reply, for both the registration channel and the retry task.
 * sendADDRequest returns the request, the raw HTTP response and an error flag together, so callers
 * can parse the response and then pass the same request to checkADDRegistrationError.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RestRequestFactory;
import com.fenvetra.ee.agent.util.log4j.ChattyLogger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ADDRegistrationSender {
    private final IConfigurationChannel configChannel;
    private final RestRequestFactory restRequestFactory;

    /**
     * Bundles the request that was sent, the raw HTTP response and whether the call failed;
     * request and response are filled in even when the call failed.
     */
    public static class ADDSenderResponse {
        public final IBTRegistrationRequest request;
        public final IHttpExecutionResponse response;
        public final boolean errorOccurred;

        public ADDSenderResponse(IBTRegistrationRequest request, IHttpExecutionResponse response, boolean errorOccurred) {
            this.request = request;
            this.response = response;
            this.errorOccurred = errorOccurred;
        }
    }

    @Inject
    public ADDRegistrationSender(IConfigurationChannel configurationChannel, RestRequestFactory restRequestFactory){
        configChannel = configurationChannel;
        this.restRequestFactory = restRequestFactory;
    }

    private IBTRegistrationRequest getBtRegistrationRequest(ILogger ilogger)
    {
        return restRequestFactory.agentRestRequestFactory().getBTRegistrationRequest(
                configChannel.getControllerHost(), configChannel.getControllerPort(),
                configChannel.getMachineID(), ilogger);
    }


    /**
     * Addresses the request to the controller host, port and machine ID, tags it with this node's
     * ID, attaches every ADD in the collection and sends it.
     */
    public ADDSenderResponse sendADDRequest(IADLogger logger, Collection<ApplicationDiagnosticData> toRegister) {
        IBTRegistrationRequest request = getBtRegistrationRequest(new ChattyLogger(logger));
        request.setComponentNodeId(configChannel.getNodeIDString());
        request.registerApplicationDiagnosticData(toRegister);
        IHttpExecutionResponse executionResponse = request.sendRequest();

        // A thrown exception or a non-OK status both count as an error, and the exception message
        // is logged in either case.
        if (executionResponse.isExceptionHappened() || executionResponse.isStatusNotOk()) {
            logger.error("Failed to register ADD " + executionResponse.getExceptionMessage());
            return new ADDSenderResponse(request, executionResponse, true);
        }
        return new ADDSenderResponse(request, executionResponse, false);
    }

    public ADDRegistrationResponse checkADDRegistrationError(IBTRegistrationRequest request, IBTRegistrationRequest response, IADLogger logger){
        // The request and reply pair is logged only when the reply enables contextual logging.
        if (response.isContextualLoggingEnabled()) {
            AgentRequestLogger.log("ADDRegistration", request, response);
        }
        // A non-success status yields the null response, which callers compare against to stop
        // processing.
        if(!response.isStatusSuccess()) {
            logger.error("Controller failed to register errors, reason :" + response.getStatusMessage());
            return ADDRegistrationResponse.getNullADDRegistrationResponse();
        }
        Map<ApplicationDiagnosticDataType, Map<String, Long>> registeredADDMap = response.getRegisteredApplicationDiagnosticDataMap();

        if (registeredADDMap == null)
        {
            logger.error("Controller response with NULL map for registered errors, payload from controller :" + response.toStringPayload());
            return ADDRegistrationResponse.getNullADDRegistrationResponse();
        }
        // Null signals that no error was found: the status succeeded and the registered map is
        // present.
        return null;
    }
}
