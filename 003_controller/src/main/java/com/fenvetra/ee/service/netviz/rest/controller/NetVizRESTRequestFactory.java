/*
 * Builds NetViz controller configuration request objects, either from an explicit host, port and
 * machine ID or from an agent configuration channel whose values are passed on to that explicit
 * form. It also turns a controller HTTP response into such an object, running the parse under the
 * class loader that loaded this factory and restoring the thread's previous context loader
 * afterwards.
 */
package com.fenvetra.ee.service.netviz.rest.controller;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.NetVizControllerConfigurationRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.INetVizControllerConfigurationRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

public class NetVizRESTRequestFactory implements INetVizRESTRequestFactory
{

    public NetVizRESTRequestFactory()
    {

    }

    public INetVizControllerConfigurationRequest getNetVizConfigurationRequest(
            String controllerHost,
            int controllerPort,
            String machineID,
            ILogger logger)
    {
        return new NetVizControllerConfigurationRequest(logger, controllerHost, controllerPort, machineID);
    }

    public INetVizControllerConfigurationRequest getNetVizConfigurationRequest(
            IConfigurationChannel agentConfigChannel,
            ILogger logger)
    {
        // Each channel getter is read once and handed to the explicit overload, so both paths
        // build the object the same way.
        return getNetVizConfigurationRequest(agentConfigChannel.getControllerHost(), agentConfigChannel.getControllerPort(), agentConfigChannel.getMachineID(), logger);
    }

    public INetVizControllerConfigurationRequest getNetVizConfigurationResponse(IHttpExecutionResponse response,
                                                                                ILogger logger )
            throws ResponseReadException
    {
        // Captured before the swap so the finally block can put it back.
        ClassLoader current = Thread.currentThread().getContextClassLoader();

        // Parse the response with this service's class loader as context loader, then restore the original one
        ClassLoader dynavizClassLoader = NetVizRESTRequestFactory.class.getClassLoader();
        logger.debug("Setting DynamicServiceClassLoader as Context ClassLoader");
        Thread.currentThread().setContextClassLoader(dynavizClassLoader);

        try
        {
            // A ResponseReadException from parsing still passes through finally, so the caller's
            // loader is restored on failure too.
            return new NetVizControllerConfigurationRequest(response, logger);
        }
        finally
        {
            // The guard skips building the message string when debug logging is off.
            if(logger.isDebugEnabled())
            {
                logger.debug("Restoring Context ClassLoader to "+current);
            }
            Thread.currentThread().setContextClassLoader(current);
        }
    }

}
