/*
 * Builds ServletEntryInterceptor from a ServletTransactionAcceptor, an HTTPErrorCodeReporter and a
 * TransactionMonitor. It calls the interceptor as HttpServlet.service would be wrapped and checks
 * the messages logged under com.fenvetra.tm. The appender added in setUp copies each rendered
 * message, such as "BT ended" and "Error reported", into lines in the order they are logged. The
 * tests cover URI naming, continuation from a correlation header, excluded servlets, error
 * statuses and their bounds, the error URL report and its cap, and deferred identification. The
 * configuration channel answers every call with channelActive, so a test can switch error
 * reporting off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.configuration.impl.AgentConfigManager;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The servlet entry as the injected code calls it on HttpServlet.service, with the lines the agent
 * logs for business transactions and their errors.
 */
class ServletEntryInterceptorTest
{
    /** The application's servlet request, as the payload reads it. */
    public static class Request
    {
        /**
         * getHeader reads from here; tests put the correlation header and traceparent in it.
         */
        final Map<String, String> headers = new HashMap<String, String>();
        private final String uri;
        private final String query;

        Request(String uri, String query)
        {
            this.uri = uri;
            this.query = query;
        }

        public String getRequestURI()
        {
            return uri;
        }

        public String getQueryString()
        {
            return query;
        }

        public String getHeader(String name)
        {
            return headers.get(name);
        }
    }

    /**
     * getStatus gives the status the reporter judges as an HTTP error.
     */
    public static class Response
    {
        private final int status;

        Response(int status)
        {
            this.status = status;
        }

        public int getStatus()
        {
            return status;
        }
    }

    /**
     * Passed as the intercepted class on every call; one test also lists it among the excluded
     * classes.
     */
    private static final String HTTP_SERVLET = "jakarta.servlet.http.HttpServlet";

    private final List<String> lines = new ArrayList<String>();
    private final AppenderSkeleton appender = new AppenderSkeleton()
    {
        protected void append(LoggingEvent event)
        {
            lines.add(event.getRenderedMessage());
        }

        public void close()
        {
        }

        public boolean requiresLayout()
        {
            return false;
        }
    };
    /**
     * A plain object as the servlet instance, unlike the DefaultServlet case.
     */
    private final Object servlet = new Object();
    /**
     * Returned by every method of the channel proxy; set to false, it stops the 404 from being
     * reported.
     */
    private boolean channelActive = true;
    private TransactionMonitor monitor;
    private HTTPErrorCodeReporter reporter;
    private ServletEntryInterceptor interceptor;

    @BeforeEach
    void setUp()
    {
        Logger.getLogger("com.fenvetra.tm").addAppender(appender);
        monitor = new TransactionMonitor(new ThreadLocalManager());
        ErrorMonitor errorMonitor = new ErrorMonitor();
        // One-element holder so the reporter's supplier can return a service that is only built
        // after the interceptor that needs the reporter.
        TransactionMonitoringService[] service = new TransactionMonitoringService[1];
        IConfigurationChannel channel = (IConfigurationChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {IConfigurationChannel.class}, (proxy, method, args) -> channelActive);
        // The AgentConfigManager is built here, so a system property must be set before setUp runs
        // to take effect.
        reporter = new HTTPErrorCodeReporter(() -> errorMonitor, () -> service[0], channel, new SensitiveDataScrubber(),
                new AgentConfigManager(AgentProperties.getInstance(), null), new AsyncPayloadContextMap());
        interceptor = new ServletEntryInterceptor(new ServletTransactionAcceptor(monitor, new TraceContextConfiguration()),
                reporter, monitor);
        service[0] = new TransactionMonitoringService(monitor, null, null, null, interceptor, null, null, null, null, null,
                null);
    }

    @AfterEach
    void removeAppender()
    {
        // The logger is static; without removal, appenders from earlier tests would keep writing
        // into their own lists.
        Logger.getLogger("com.fenvetra.tm").removeAppender(appender);
    }

    private void serve(Object invoked, Request request, int status)
    {
        // Request and response sit in the service parameters in that order, which is where the
        // payload reads them.
        Object[] params = {request, new Response(status)};
        Object state = interceptor.onMethodBeginTracked(invoked, HTTP_SERVLET, "service", params, 0);
        interceptor.onMethodEndTracked(state, invoked, HTTP_SERVLET, "service", params, null, null, 0);
    }

    private void serve(String uri, int status)
    {
        // Every request made here has the query user=bob, which the scrubber turns into user=***.
        serve(servlet, new Request(uri, "user=bob"), status);
    }

    @Test
    void aRequestIsABTNamedFromItsURI()
    {
        // /shop/cart/items is named /shop/cart; a 200 status leaves the BT with no error.
        serve("/shop/cart/items", 200);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).matches("BT ended: name=/shop/cart id=1 type=SERVLET entry=SERVLET time=\\d+ms error=none"),
                lines.get(0));
    }

    @Test
    void aCorrelationHeaderContinuesItsBTAndTheTraceparentIsKept()
    {
        Request request = new Request("/shop/cart", null);
        // The header's btname names the BT instead of the URI, and both headers are echoed in the
        // BT line.
        request.headers.put("singularityheader", "btid=7;btname=/store/checkout");
        request.headers.put("traceparent", "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01");
        serve(servlet, request, 200);
        assertTrue(lines.get(0).startsWith("BT ended: name=/store/checkout "), lines.get(0));
        assertTrue(lines.get(0).contains(" correlation=[btid=7;btname=/store/checkout]"
                + " traceparent=00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01 "), lines.get(0));

        // a header naming no BT continues nothing: the BT is named from the URI
        request.headers.put("singularityheader", "btid=7");
        serve(servlet, request, 200);
        assertTrue(lines.get(1).startsWith("BT ended: name=/shop/cart "), lines.get(1));
    }

    @Test
    void defaultServletFilesAndExcludedClassesStartNoBT()
    {
        // A file served by DefaultServlet starts no BT even with a 404. Excluded classes are given
        // as a comma-and-space list naming HttpServlet.
        serve(new DefaultServlet(), new Request("/static/hello.txt", null), 404);
        monitor.setServletExcludedClasses("a.Other, " + HTTP_SERVLET);
        serve("/shop/cart", 404);
        assertEquals(List.of(), lines);
    }

    @Test
    void errorStatusesAreTheErrorsOfTheirBTs()
    {
        serve("/shop/missing", 404);
        serve("/shop/broken", 500);
        // Each error report is logged before its BT ends: the 404 report, then its BT line, then
        // the 500 report.
        assertEquals("Error reported: code=404 summary=[HTTP error code 404] BT=/shop/missing", lines.get(0));
        assertTrue(lines.get(1).endsWith(" error=[HTTP error code 404]"), lines.get(1));
        assertEquals("Error reported: code=500 summary=[HTTP error code 500] BT=/shop/broken", lines.get(2));
    }

    @Test
    void withTheURLReportPropertyTheErrorCarriesTheScrubbedURL()
    {
        // The property is read when setUp builds the reporter, so setUp runs again while it is set
        // and is cleared in finally so other tests do not see it.
        System.setProperty("fenvetra.enable-http-error-code-url-report", "true");
        try
        {
            setUp();
        }
        finally
        {
            System.clearProperty("fenvetra.enable-http-error-code-url-report");
        }
        serve("/shop/missing", 404);
        assertTrue(lines.get(1).endsWith(" error=[HTTP error code 404 - /shop/missing?user=***]"), lines.get(1));
    }

    @Test
    void codesOutOfBoundsASecondErrorAndADownChannelReportNothing()
    {
        // Bounds of 400 to 499 leave 500 out, so the BT ends with no error.
        reporter.setMinMaxErrors(new ADInteger(400), new ADInteger(499));
        serve("/shop/broken", 500);
        assertTrue(lines.get(0).endsWith(" error=none"), lines.get(0));

        // an error reported inside the BT (as a nested entry would) is its one HTTP error
        Object[] params = {new Request("/shop/cart", null), new Response(404)};
        // A 403 reported and closed inside the BT wins over the 404 response, so only the report
        // and the BT line are added.
        Object state = interceptor.onMethodBeginTracked(servlet, HTTP_SERVLET, "service", params, 0);
        reporter.reportHTTPErrorCode(403, null, null, null);
        reporter.closeErrorReport();
        interceptor.onMethodEndTracked(state, servlet, HTTP_SERVLET, "service", params, null, null, 0);
        assertEquals(3, lines.size());
        assertTrue(lines.get(2).endsWith(" error=[HTTP error code 403]"), lines.get(2));

        // With the channel inactive the 404 is neither reported nor set on the BT.
        channelActive = false;
        serve("/shop/missing", 404);
        assertTrue(lines.get(3).endsWith(" error=none"), lines.get(3));
    }

    @Test
    void urlCountsCollapseIntoUncategorizedPastTheMaximum()
    {
        // Items 0 to 49 each get their own key, while items 50 and 51 are counted under
        // Uncategorized: 50 URLs plus one bucket gives 51 keys.
        for (int i = 0; i < 52; i++)
        {
            serve("/shop/item" + i, 404);
        }
        ADConcurrentHashMap<String, IAgentAtomicInteger> urls = reporter.getAllErrorURLs().get(new HttpErrorCodeKey(404)).getValue();
        assertEquals(51, urls.size());
        // incrementAndGet() minus 1 reads the current count, though it also raises the count by
        // one.
        assertEquals(1, urls.get("/shop/item49?user=***").incrementAndGet() - 1);
        assertEquals(2, urls.get("Uncategorized").incrementAndGet() - 1);
    }

    @Test
    void deferredIdentificationNamesTheBTTheServletEntryStarts()
    {
        ServletMatchRule rule = new ServletMatchRule();
        // Even with a null monitor, the call marks the thread's BT context so the next servlet
        // entry creates the BT; that BT takes the rule's name and type HTTP.
        ServletTransactionAcceptor.deferTransactionIdentification(null, rule, "Checkout", false);
        assertTrue(monitor.getBTContext().isSubordinateCallCreatesTransaction());
        serve("/shop/cart", 200);
        assertTrue(lines.get(0).startsWith("BT ended: name=Checkout id=1 type=HTTP entry=SERVLET "), lines.get(0));

        // waiting for the servlet's parameters, the servlet entry names the BT itself
        ServletTransactionAcceptor.deferTransactionIdentification(monitor, rule, "Checkout", true);
        serve("/shop/cart", 200);
        assertTrue(lines.get(1).startsWith("BT ended: name=/shop/cart "), lines.get(1));

        ServletRequest request = new ServletRequest(servlet, HTTP_SERVLET, new Request("/a", null));
        // The transient form also stores the given request as the current request context's
        // servlet request.
        ServletTransactionAcceptor.deferTransactionIdentificationForTransientBT(monitor, rule, "Transient", false, request);
        assertSame(request, monitor.getCurrentRequestContext().getServletRequest());
        serve("/shop/cart", 200);
        // The live-mode form works with a null monitor too; the next two BTs take the names
        // Transient and Live.
        ServletTransactionAcceptor.deferTransactionIdentificationForLiveModeBT(null, rule, "Live", false, request);
        serve("/shop/cart", 200);
        assertTrue(lines.get(2).startsWith("BT ended: name=Transient "), lines.get(2));
        assertTrue(lines.get(3).startsWith("BT ended: name=Live "), lines.get(3));
    }
}
