/*
 * Turns each request set up through HTTPClient's HTTPConnection.setupRequest into an exit call.
 * Only the host, port and display URL are resolved here. They are read reflectively from the
 * connection and from the resource argument, and a reflective failure leaves the request without
 * an exit call. The scrubber goes to AHTTPClientInterceptor, which the rest of the exit handling
 * is inherited from.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorConstants;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

/**
 * The exit of the HTTPClient library, on HTTPConnection.setupRequest(String method, String
 * resource, NVPair[] headers, byte[] entity, HttpOutputStream stream), which every request method
 * of the connection goes through.
 */
public class HTTPConnectionExitInterceptor extends AHTTPClientInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.HTTPConnectionExitInterceptor");

    private static final int ID = FastInterceptorClassRegistry.Id.HTTPConnectionExitInterceptor.ordinal();

    public HTTPConnectionExitInterceptor(SensitiveDataScrubber sensitiveDataScrubber)
    {
        super(sensitiveDataScrubber);
    }

    /**
     * The connection gives the scheme, host and port; the resource argument the rest of the URL.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        try {
            // invokedObject is the HTTPConnection itself, which holds the server it is bound to.
            String host = (String) ReflectionUtility.invokeMethod(invokedObject, "getHost");
            int port = (Integer) ReflectionUtility.invokeMethod(invokedObject, "getPort");
            return new HTTPHost(host, port, ReflectionUtility.invokeMethod(invokedObject, "getProtocol") + "://" + host
                    + ":" + port + paramValues[1]);
        } catch (ReflectionException e) {
            // Returning null means no exit call is made for this request.
            logger.debug("Cannot resolve the host of the connection, no exit call: " + e);
            return null;
        }
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.HTTPConnectionExitInterceptor";
    }

    @Override
    public String getDescription()
    {
        return InterceptorConstants.HTTP_EXIT_PREFIX + "HTTPConnectionExitInterceptor";
    }
}
