/*
 * Instruments a servlet's service call as a business transaction entry. Begin wraps the first
 * argument in a ServletRequest, asks the acceptor to start a BT and stores the request's URI in
 * HTTPInfo. It returns the request, which comes back to end as the state. End works only when that
 * state is non-null: it reads the second argument's status by reflection, reports any status of
 * 400 or above, then clears the stored URI and ends the BT. The URI in HTTPInfo is what ties begin
 * to the error report at end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorConstants;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * The servlet entry, on HttpServlet.service(ServletRequest, ServletResponse): at begin the request
 * is accepted as a business transaction (BT); at end an error status is reported as the BT's error
 * and the BT ends.
 */
public class ServletEntryInterceptor extends AInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.servlet.ServletEntryInterceptor");

    private static final int ID = FastInterceptorClassRegistry.Id.ServletEntryInterceptor.ordinal();

    /**
     * HTTPInfo always holds the URI of an accepted request, so no other source is needed.
     */
    private static final URIExtractor NO_URI = (extractorLogger, servletResponse) -> null;

    private final ServletTransactionAcceptor acceptor;
    private final HTTPErrorCodeReporter httpErrorCodeReporter;
    private final ITransactionMonitor transactionMonitor;

    public ServletEntryInterceptor(ServletTransactionAcceptor acceptor, HTTPErrorCodeReporter httpErrorCodeReporter,
                                   ITransactionMonitor transactionMonitor)
    {
        this.acceptor = acceptor;
        this.httpErrorCodeReporter = httpErrorCodeReporter;
        this.transactionMonitor = transactionMonitor;
    }

    /**
     * @return the request when it started a BT, else null
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // The first argument is the servlet request; it is present because
        // shouldPassParamsToOnMethodBegin returns true.
        ServletRequest request = new ServletRequest(invokedObject, className, paramValues[0]);
        // Returning null for a request that was not accepted makes onMethodEndTracked skip both
        // the report and endTransaction.
        if (!acceptor.acceptAndIdentifyTransaction(request, transformationId, null, null))
        {
            return null;
        }
        String query = request.getQueryString();
        // The query string is appended only when present, so "/shop/cart" with query "id=7" is
        // stored as "/shop/cart?id=7", and with no query as "/shop/cart".
        HTTPInfo.setRequestURI(query == null ? request.getURI() : request.getURI() + "?" + query);
        return request;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        // A null state means begin started no BT here, so there is nothing to report or end.
        if (state == null)
        {
            return;
        }
        try
        {
            // The second argument is the response; a status of 404 reaches the report below, while
            // 200 or 302 does not.
            int status = (Integer) ReflectionUtility.invokeMethod(paramValues[1], "getStatus");
            if (status >= 400)
            {
                // The report is opened and then closed at once, so no error report stays open
                // after the call.
                httpErrorCodeReporter.reportHTTPErrorCode(status, paramValues[1], NO_URI, null);
                httpErrorCodeReporter.closeErrorReport();
            }
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.debug("cannot read the response status", e);
            }
        }
        finally
        {
            // In finally, so the URI is cleared and the BT ends even when reading or reporting the
            // status throws.
            HTTPInfo.setRequestURI(null);
            transactionMonitor.endTransaction();
        }
    }

    /**
     * Begin reads paramValues[0], so the arguments must be passed to it.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    public int getInterceptorId()
    {
        return ID;
    }

    public String getName()
    {
        return "com.fenvetra.ServletEntryInterceptor";
    }

    public String getDescription()
    {
        return InterceptorConstants.ENTRY_PREFIX + "servlet";
    }
}
