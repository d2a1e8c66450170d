/*
 * Holds an HTTP exit call in progress together with its target HTTPHost, and passes on that host's
 * name, port and display URL. HTTPBackendResolver joins the name and port into the backend name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * An HTTP exit call in progress, with the host it goes to.
 */
public class HTTPCurrentExitCall extends CurrentExitCall
{
    private final HTTPHost httpHost;

    public HTTPCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, HTTPHost httpHost)
    {
        super(interceptor);
        // The host is not checked for null, and a null host makes every getter below throw
        // NullPointerException.
        this.httpHost = httpHost;
    }

    public HTTPHost getHttpHost()
    {
        return httpHost;
    }

    public String getHost()
    {
        return httpHost.getHost();
    }

    public int getPort()
    {
        return httpHost.getPort();
    }

    public String getUrl()
    {
        return httpHost.getDisplayURL();
    }
}
