package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

/**
 * The servlet entry's payload: the application's servlet request, read reflectively, so the agent
 * needs no servlet API.
 */
public class ServletRequest extends AMatchPointPayload
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.servlet.ServletRequest");

    private final Object request;

    /**
     * @param invokedObject the servlet
     * @param className     the instrumented class
     * @param request       the application's servlet request
     */
    public ServletRequest(Object invokedObject, String className, Object request)
    {
        this.invokedObject = invokedObject;
        this.className = className;
        this.request = request;
    }

    /**
     * @return the request URI, without its query
     */
    public String getURI()
    {
        return (String) read("getRequestURI", new Class[0], new Object[0]);
    }

    /**
     * @return the query string, or null
     */
    public String getQueryString()
    {
        return (String) read("getQueryString", new Class[0], new Object[0]);
    }

    /**
     * @return the header's value, or null when absent
     */
    public String getHeader(String name)
    {
        return (String) read("getHeader", Types.STRING_CLASS_ARRAY, new Object[] {name});
    }

    /**
     * @return the incoming correlation header, never null
     */
    public CorrelationHeaders getCorrelationHeaders()
    {
        return CorrelationHeaders.create(getHeader(CorrelationHeaders.HEADER_NAME));
    }

    private Object read(String methodName, Class[] paramTypes, Object[] args)
    {
        try
        {
            return ReflectionUtility.invokeMethod(request, methodName, paramTypes, args);
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.debug("cannot read " + methodName + " of the servlet request", e);
            }
            return null;
        }
    }
}
