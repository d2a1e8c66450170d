package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

/**
 * The URI of the HTTP request the current thread serves, kept by the servlet entry.
 */
public class HTTPInfo
{
    private static final ThreadLocal<String> requestURI = new ThreadLocal<String>();

    /**
     * @return the request URI with its query, or null when no request is known
     */
    public static String getRequestURI()
    {
        return requestURI.get();
    }

    /**
     * @param uri the request URI, or null when the request is done
     */
    public static void setRequestURI(String uri)
    {
        requestURI.set(uri);
    }
}
