/*
 * Starts a controller stub process on a free port and registers a channel against it. It then
 * checks that the network visibility configuration service answers with the channel's machine id
 * and enabled set to true.
 */
package com.fenvetra.ee.service.netviz;

import com.fenvetra.ee.agent.configuration.impl.AgentConfigurationChannel;
import com.fenvetra.ee.agent.configuration.impl.ControllerStubs;
import com.fenvetra.ee.service.netviz.rest.controller.NetVizRESTRequestFactory;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class NetVizConfigurationServiceTest
{
    @Test
    void theControllerAnswersTheConfigurationOfTheAgentsMachine() throws Exception {
        int port = ControllerStubs.freePort();
        Process stub = ControllerStubs.start(port, 0);
        try {
            AgentConfigurationChannel channel = ControllerStubs.registeredChannel(port);
            // The expected map embeds the machine id, so registration must have set it before the
            // configuration is requested.
            assertNotNull(channel.getMachineID());
            // Map equality ignores order, so only the two entries are compared.
            assertEquals(Map.of("machine-id", channel.getMachineID(), "enabled", "true"),
                    new NetVizConfigurationService(channel, new NetVizRESTRequestFactory()).requestConfiguration());
        } finally {
            // Destroying the process in finally stops the stub even when registration or an
            // assertion throws.
            stub.destroy();
        }
    }
}
