/*
 * Drives three HTTP exit interceptors through onMethodBeginTracked and onMethodEndTracked: Apache
 * HttpClient, HTTPClient's HTTPConnection and the Java 11 HttpClient. It checks the headers
 * written into each outgoing request and the exit calls recorded on the BT. setUp builds a
 * TransactionMonitor and hands it to a TransactionMonitoringService. startBT then opens a servlet
 * BT with a known trace context on the thread. Exit ids count from 1 within the BT in call order,
 * and the outgoing traceparent keeps the trace id and tracestate but gets a new parent id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import HTTPClient.HTTPConnection;
import HTTPClient.NVPair;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRetryCoordinator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11ClientReflectorUtils;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The HTTP exit interceptors as the injected code calls them, with a business transaction (BT)
 * running on the thread or not.
 */
class HTTPExitInterceptorsTest
{
    /**
     * Trace id of startBT's traceparent; the outgoing traceparent must keep it.
     */
    static final String TRACE_ID = "0af7651916cd43dd8448eb211c80319c";
    /**
     * W3C layout: version 00, the trace id, a 16-hex parent id and flags 01.
     */
    static final String TRACEPARENT = "00-" + TRACE_ID + "-b7ad6b7169203331-01";

    /** A connection without default headers: it has a host but no header carrier. */
    public static class NoHeaders
    {
        /**
         * The HTTPConnection exit reads protocol, host and port from these getters, which gives
         * the exit "http:api_8080".
         */
        public String getProtocol()
        {
            return "http";
        }

        public String getHost()
        {
            return "api";
        }

        public int getPort()
        {
            return 8080;
        }
    }

    /** The Java 11 client's request, as the exit reads and writes it; method() runs hook once. */
    public static class Request extends HttpRequest
    {
        /**
         * Filled by setSystemHeader, where the exit writes its headers; assertions read them back
         * from here.
         */
        final Map<String, String> headers = new HashMap<String, String>();
        /**
         * Set only on the request passed to HttpClient.send, to play a nested exit during the
         * send.
         */
        Runnable hook;

        public void setSystemHeader(String name, String value)
        {
            headers.put(name, value);
        }

        public URI uri()
        {
            return URI.create("http://api:8080/orders?id=7");
        }

        public String method()
        {
            // The hook is cleared before it runs, so a second call to method() returns "GET". The
            // thrown exception stops send before any connection is made.
            Runnable run = hook;
            hook = null;
            if (run != null) {
                run.run();
                throw new IllegalStateException("no need to connect");
            }
            return "GET";
        }

        public Optional<BodyPublisher> bodyPublisher()
        {
            return Optional.empty();
        }

        public boolean expectContinue()
        {
            return false;
        }

        public Optional<Duration> timeout()
        {
            return Optional.empty();
        }

        public Optional<HttpClient.Version> version()
        {
            return Optional.empty();
        }

        /**
         * No existing headers, so the exit finds nothing already set.
         */
        public HttpHeaders headers()
        {
            return HttpHeaders.of(Collections.emptyMap(), (name, value) -> true);
        }
    }

    /** The Java 11 client's exchange (MultiExchange), as the exit reads it. */
    public static class Exchange
    {
        final Object request;

        Exchange(Object request)
        {
            this.request = request;
        }
    }

    TransactionMonitor monitor;

    @BeforeEach
    void setUp()
    {
        // The service is built but not kept; only what its constructor does with this monitor and
        // the trace configuration matters here.
        monitor = new TransactionMonitor(new ThreadLocalManager());
        new TransactionMonitoringService(monitor, new TraceContextConfiguration(), null, null, null, null, null, null, null, null,
                null);
    }

    void startBT()
    {
        // The first BT on a new monitor gets btid 1, which the header assertions expect.
        monitor.startTransaction("SERVLET", BusinessTransactionType.SERVLET, "/call");
        // Known traceparent and tracestate "k=v", so the propagated pair can be checked exactly.
        monitor.getBTContext().setTraceContext(new TraceContext(TRACEPARENT, "k=v"));
    }

    /**
     * Calls begin, then end with the state begin returned, no return value and no throwable. The
     * class name comes from the invoked object and the method name is "m".
     */
    static void call(AInterceptor interceptor, Object invoked, Object... params)
    {
        Object state = interceptor.onMethodBeginTracked(invoked, invoked.getClass().getName(), "m", params, 0);
        interceptor.onMethodEndTracked(state, invoked, invoked.getClass().getName(), "m", params, null, null, 0);
    }

    static void assertPropagated(Map<String, String> headers, int exitId)
    {
        String header = headers.get("singularityheader");
        // The header names btid 1, the BT /call and the exit id, with no callerchain for
        // synchronous exits.
        assertEquals("btid=1;btname=/call;exitid=" + exitId, header);
        // the entry side reads the caller's BT name from it
        assertEquals("/call", CorrelationHeaders.create(header).getValue(CorrelationHeaders.BT_NAME));
        // Same trace id and flags with a fresh 16-hex parent id, so the value must differ from the
        // incoming one.
        assertTrue(headers.get("traceparent").matches("00-" + TRACE_ID + "-[0-9a-f]{16}-01"), headers.get("traceparent"));
        assertNotEquals(TRACEPARENT, headers.get("traceparent"));
        assertEquals("k=v", headers.get("tracestate"));
    }

    static Map<String, String> headersOf(HttpGet get)
    {
        // Keyed by name, so a repeated header keeps its last value.
        Map<String, String> headers = new HashMap<String, String>();
        Arrays.stream(get.getAllHeaders()).forEach(h -> headers.put(h.getName(), h.getValue()));
        return headers;
    }

    @Test
    void eachClientsRequestCarriesTheHeadersAndTheBTListsItsExits()
    {
        startBT();
        HttpGet get = new HttpGet("http://api:8080/orders?id=7");
        // The Apache exit reads the HttpHost and the HttpGet from its parameters and writes the
        // headers onto the request; as the BT's first exit it gets id 1.
        call(new ApacheHttpClientExitInterceptor(new SensitiveDataScrubber()), new Object(), new HttpHost("api", 8080), get, null);
        assertPropagated(headersOf(get), 1);

        HTTPConnection connection = new HTTPConnection("db", 9090);
        // HTTPConnection gets its headers as default headers on the connection; as the BT's second
        // exit it gets id 2.
        call(new HTTPConnectionExitInterceptor(new SensitiveDataScrubber()), connection, "GET", "/q?user=bob", null, null, null);
        Map<String, String> headers = new HashMap<String, String>();
        for (NVPair pair : connection.getDefaultHeaders()) {
            headers.put(pair.getName(), pair.getValue());
        }
        assertPropagated(headers, 2);

        String exits = monitor.getCurrentTransaction().getExitCalls().toString();
        // Both query values are scrubbed to ***. Only the Apache exit is listed with a time.
        assertTrue(exits.matches("\\[HTTP http:api_8080 http://api:8080/orders\\?id=\\*\\*\\* \\d+ms, "
                + "HTTP http:db_9090 http://db:9090/q\\?user=\\*\\*\\*]"), exits);
    }

    @Test
    void withoutABTOrACarrierNothingIsPropagated()
    {
        HttpGet get = new HttpGet("http://api:8080/orders");
        // No BT on the thread: no headers are added.
        call(new ApacheHttpClientExitInterceptor(new SensitiveDataScrubber()), new Object(), new HttpHost("api", 8080), get, null);
        assertEquals(0, get.getAllHeaders().length);

        startBT();
        HttpGet relative = new HttpGet("/orders");
        // A relative request with a null host gets no headers and adds no exit.
        call(new ApacheHttpClientExitInterceptor(new SensitiveDataScrubber()), new Object(), null, relative, null);
        assertEquals(0, relative.getAllHeaders().length);
        assertTrue(monitor.getCurrentTransaction().getExitCalls().isEmpty());

        // NoHeaders offers no header carrier, so nothing can be written. The exit is still
        // recorded from its protocol, host, port and path.
        call(new HTTPConnectionExitInterceptor(new SensitiveDataScrubber()), new NoHeaders(), "GET", "/x", null, null, null);
        assertEquals("[HTTP http:api_8080 http://api:8080/x]", monitor.getCurrentTransaction().getExitCalls().toString());
    }

    @Test
    void java11AsyncExitsCarryTheCallerChainAndSyncSendsReportTimeAndErrors() throws Exception
    {
        // Collects every ADD the overridden channel is asked to register.
        List<ApplicationDiagnosticData> sent = new ArrayList<ApplicationDiagnosticData>();
        // Every scheduler method returns null, so the coordinator schedules nothing.
        IAgentSchedulerManager noScheduler = (IAgentSchedulerManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {IAgentSchedulerManager.class}, (proxy, method, args) -> null);
        // the controller gives id 5 to the ADDs registered
        AsyncExitADDRegistrar registrar = new AsyncExitADDRegistrar(new ADDRegistrationChannel(null, null, null, null,
                new ADDRetryCoordinator(null, null, null, null, noScheduler)) {
            // Replaces the controller round trip: records the ADDs and gives id 5 to the first key
            // only.
            public ADDRegistrationResponse registerWithController(List<ApplicationDiagnosticData> adds, IADLogger logger) {
                sent.addAll(adds);
                return new ADDRegistrationResponse(Collections.singletonMap(adds.get(0).getKey(), 5L), null);
            }
        });
        Java11AsyncClientExitInterceptor interceptor = new Java11AsyncClientExitInterceptor(new TxCorrelator(), registrar,
                new AsyncExitADDRegInfoRegistry(), new Java11ClientReflectorUtils(), new SensitiveDataScrubber());
        startBT();
        Request unregistered = new Request();
        // Before registration the async exit sends no callerchain and is recorded as
        // async.addid=unregistered; the lookup queues the Java 11 ADD.
        call(interceptor, new Exchange(unregistered));
        assertEquals("btid=1;btname=/call;exitid=1", unregistered.headers.get("singularityheader"));
        // run() sends the queue, so the registrar now holds id 5 for the JAVA11_ASYNC_HTTP_CLIENT
        // key.
        registrar.run();
        assertEquals("JAVA11_ASYNC_HTTP_CLIENT", sent.get(0).getKey());

        Request async = new Request();
        call(interceptor, new Exchange(async));
        // With id 5 known, the second async exit appends callerchain=1:5, pairing btid 1 with the
        // ADD id.
        assertEquals("btid=1;btname=/call;exitid=2;callerchain=1:5", async.headers.get("singularityheader"));

        Request sync = new Request();
        Request send = new Request();
        // The real HttpClient.send calls send.method(), which runs this hook. The hook plays a
        // MultiExchange.responseAsync exit on another request, ending with an IOException, while
        // send is still running.
        send.hook = () -> {
            Exchange exchange = new Exchange(sync);
            Object[] params = new Object[1];
            Object state = interceptor.onMethodBeginTracked(exchange, "MultiExchange", "responseAsync", params, 0);
            interceptor.onMethodEndTracked(state, exchange, "MultiExchange", "responseAsync", params,
                    new IOException("refused"), null, 0);
        };
        // The hook's IllegalStateException escapes send, which shows the nested exit ran inside
        // it.
        assertThrows(IllegalStateException.class, () -> HttpClient.newHttpClient().send(send, HttpResponse.BodyHandlers.discarding()));
        // The exit run inside send gets id 3 and, unlike the async ones, no callerchain.
        assertEquals("btid=1;btname=/call;exitid=3", sync.headers.get("singularityheader"));

        String exits = monitor.getCurrentTransaction().getExitCalls().toString();
        String call = "HTTP http:api_8080 http://api:8080/orders\\?id=\\*\\*\\*";
        // The two async exits show their addid, while the third shows a time and the IOException
        // as its error.
        assertTrue(exits.matches("\\[" + call + " \\{async.addid=unregistered}, " + call + " \\{async.addid=5}, " + call
                + " \\d+ms error=\\[java.io.IOException: refused]]"), exits);
    }
}
