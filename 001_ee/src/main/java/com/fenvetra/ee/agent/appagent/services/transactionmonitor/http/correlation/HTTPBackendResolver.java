/*
 * Names an HTTP backend from the exit call's host and port, so calls to the same host and port
 * share one name. One stateless instance is shared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;

/**
 * Names an HTTP backend "http:" + host + "_" + port, e.g. "http:api_8080".
 */
public class HTTPBackendResolver implements IFastBackendResolver
{
    private static final HTTPBackendResolver INSTANCE = new HTTPBackendResolver();

    public static HTTPBackendResolver getInstance()
    {
        return INSTANCE;
    }

    public String getBackendName(CurrentExitCall exitCall)
    {
        // Any other kind of CurrentExitCall fails here with ClassCastException.
        HTTPCurrentExitCall httpExitCall = (HTTPCurrentExitCall) exitCall;
        return "http:" + httpExitCall.getHost() + "_" + httpExitCall.getPort();
    }
}
