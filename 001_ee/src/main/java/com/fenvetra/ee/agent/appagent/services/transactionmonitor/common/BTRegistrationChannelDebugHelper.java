package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;

import java.util.List;

/**
 * Shows the registration exchanges to those who listen to the BT registration channel.
 */
public class BTRegistrationChannelDebugHelper
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.DEBUG.BTRegistrationChannelDebugHelper");

    /**
     * @param response null when the reply could not be read
     */
    public void handleBTRegistrationResponse(IBTRegistrationRequest request, IBTRegistrationRequest response,
                                             List<ApplicationDiagnosticData> adds) {
        logger.info("Registered " + adds + ", sent " + request.toStringPayload() + ", received "
                + (response == null ? null : response.toStringPayload()));
    }
}
