/*
 * Builds a NetViz request from the configuration channel through the request factory, sends it,
 * and on success has the factory build a reader for the reply and returns its properties. Either a
 * failed exchange or an unreadable reply is logged as a warning and gives null, so callers must
 * treat null as no configuration.
 */
package com.fenvetra.ee.service.netviz;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.service.netviz.rest.controller.INetVizRESTRequestFactory;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.Map;

/**
 * Asks the controller for the network visibility configuration of the agent's machine.
 */
public class NetVizConfigurationService
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.netviz.NetVizConfigurationService");

    private final IConfigurationChannel configChannel;
    private final INetVizRESTRequestFactory requestFactory;

    public NetVizConfigurationService(IConfigurationChannel configChannel, INetVizRESTRequestFactory requestFactory) {
        this.configChannel = configChannel;
        this.requestFactory = requestFactory;
    }

    /**
     * @return the configuration the controller answered, or null when the exchange failed
     */
    public Map<String, String> requestConfiguration() {
        IHttpExecutionResponse response = requestFactory.getNetVizConfigurationRequest(configChannel, logger).sendRequest();
        // A transport exception and a non-OK status both count as failure; the warning carries the
        // response's exception message.
        if (response.isExceptionHappened() || response.isStatusNotOk()) {
            logger.warn("Unable to get the NetViz configuration: " + response.getExceptionMessage());
            return null;
        }
        try {
            // The reply is read only after the status check passed above.
            return requestFactory.getNetVizConfigurationResponse(response, logger).getConfiguration();
        } catch (ResponseReadException e) {
            logger.warn("Unable to read the NetViz configuration", e);
            return null;
        }
    }
}
