package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;

/**
 * Reaches the Java 11 HTTP client's internals: the request of an exchange (a
 * jdk.internal.net.http.HttpRequestImpl, reflected on once the agent opened its package) and
 * whether the exchange runs under HttpClient.send.
 */
public class Java11ClientReflectorUtils
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.sync.java11.client.Java11ClientReflectorUtils");

    private static final Class[] NAME_AND_VALUE = {String.class, String.class};

    /**
     * @param request the exchange's request, or null
     * @return the host of the request's URI, or null
     */
    public HTTPHost getHttpHost(Object request)
    {
        return request instanceof HttpRequest ? HTTPHost.forURL(((HttpRequest) request).uri().toString()) : null;
    }

    /**
     * Sets the header among the request's system headers, which are sent with its own.
     */
    public void addHeaderToRequest(Object request, String headerName, String headerValue)
    {
        try {
            ReflectionUtility.invokeMethod(request, "setSystemHeader", NAME_AND_VALUE, new Object[] {headerName, headerValue});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Unexpected ReflectionException when setting header " + headerName, e);
            }
        }
    }

    /**
     * Both HttpClient.send and sendAsync start the exchange on the calling thread; send then waits
     * for it. So the exit is sync when a send of an HttpClient is on the thread's stack.
     *
     * @param txMonitor not needed: the stack alone tells
     */
    public boolean isSyncClientExit(ITransactionMonitor txMonitor)
    {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames.anyMatch(
                frame -> frame.getMethodName().equals("send") && HttpClient.class.isAssignableFrom(frame.getDeclaringClass())));
    }
}
