/*
 * Turns each call to Apache HttpClient 4's doExecute into an exit call. The target's host, port
 * and URL come from the request line, with the target host added when the URI is relative. The
 * correlation header, written by a TransactionCorrelatorInstance, is set on the request through a
 * reflective setHeader. The reflector, correlator and scrubber go to
 * AApacheHTTPTransactionDecorator, and the overrides supply the request object, the host and the
 * interceptor's identity.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

/**
 * The exit of Apache HttpClient 4, on CloseableHttpClient.doExecute(HttpHost target, HttpRequest
 * request, HttpContext context): the request carries the headers.
 */
public class ApacheHttpClientExitInterceptor extends AApacheHTTPTransactionDecorator
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.ApacheHttpClientExitInterceptor");

    private static final int ID = FastInterceptorClassRegistry.Id.ApacheHttpClientExitInterceptor.ordinal();

    /**
     * These are the parameter types that pick setHeader(String, String) on the application's
     * request class.
     */
    private static final Class[] NAME_AND_VALUE = {String.class, String.class};

    /**
     * Sets a header through the request's setHeader(String, String).
     */
    private static final IApacheHTTPReflector REFLECTOR = (carrier, headerName, headerValue) -> {
        // A failed header write is caught and logged, not thrown, so the application's request is
        // not broken by the agent.
        try {
            ReflectionUtility.invokeMethod(carrier, "setHeader", NAME_AND_VALUE, new Object[] {headerName, headerValue});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Unexpected ReflectionException when setting header " + headerName, e);
            }
        }
    };

    public ApacheHttpClientExitInterceptor(SensitiveDataScrubber sensitiveDataScrubber)
    {
        super(REFLECTOR, new TransactionCorrelatorInstance(), sensitiveDataScrubber);
    }

    @Override
    protected IADLogger getLogger()
    {
        return logger;
    }

    @Override
    protected Object getHttpRequestObjectToDecorate(Object[] paramValues)
    {
        // Index 1 is the HttpRequest argument of doExecute(target, request, context), which is the
        // object that receives the headers.
        return paramValues[1];
    }

    /**
     * The URL is the request line's URI, after the target's scheme, host and port when relative.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        try {
            // The request line's URI may be absolute or only a path such as "/orders?id=1".
            String uri = (String) ReflectionUtility.invokeMethod(
                    ReflectionUtility.invokeMethod(paramValues[1], "getRequestLine"), "getUri");
            if (!uri.contains("://")) {
                uri = ReflectionUtility.invokeMethod(paramValues[0], "toURI") + uri;
            }
            // forURL takes the port from the URL or, without one, 443 for https and 80 for any
            // other scheme.
            return HTTPHost.forURL(uri);
        } catch (ReflectionException | IllegalArgumentException e) {
            // A null result means this request gets no exit call, as the log line states.
            logger.debug("Cannot resolve the host of the request, no exit call: " + e);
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
        return "com.fenvetra.ApacheHttpClientExitInterceptor";
    }

    @Override
    public String getDescription()
    {
        return InterceptorConstants.HTTP_EXIT_PREFIX + "ApacheHttpClientExitInterceptor";
    }
}
