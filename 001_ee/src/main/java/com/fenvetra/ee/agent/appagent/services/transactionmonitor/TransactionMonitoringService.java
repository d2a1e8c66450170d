/*
 * Publishes the transaction monitor and the trace context configuration through a static instance,
 * and pairs class and method filters with the agent's interceptors as BCI transformation rules.
 * The constructor records the service as that instance, and start() hands the service, as the rule
 * set, to the rule-set applier. The base exit interceptor's no-argument constructor reads the
 * static getters, so the constructor must have run before any exit interceptor is built. On the
 * entry side the rules cover the servlet service method, JAX-RS annotated methods and resume on
 * async responses; on the exit side they cover three HTTP clients.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplierFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHttpClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPConnectionExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsAnnotationEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsAsyncMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsCompletionInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The transaction monitoring service: it owns the agent's one transaction monitor and, when
 * started, applies the rules of its entry and exit interceptors. The exit interceptors are made
 * then, as they take the monitor from getTransactionMonitor().
 */
public class TransactionMonitoringService implements IAgentService, RuleSet
{
    /**
     * Passed to the rule-set applier in start(); the service logs nothing else itself.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionMonitoringService");

    /**
     * Matches HttpServlet's service method by class name and by its JVM descriptor, which takes a
     * ServletRequest and a ServletResponse and returns void; no annotation is given.
     */
    private static final ClassMethodFilter SERVLET_SERVICE = new ClassMethodFilter(ClassMethodFilter.ClassMatchType.NAME,
            "jakarta.servlet.http.HttpServlet", "service",
            "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V", null);

    /**
     * The filters match direct supertypes only: Jersey's AsyncResponse implementation implements
     * it through Jersey's AsyncContext.
     */
    private static final String[] ASYNC_RESPONSE_TYPES = { "jakarta.ws.rs.container.AsyncResponse",
            "org.glassfish.jersey.server.AsyncContext" };

    /**
     * Matches doExecute on types whose superclass or interface is CloseableHttpClient, taking an
     * HttpHost, an HttpRequest and an HttpContext and returning a CloseableHttpResponse.
     */
    private static final ClassMethodFilter APACHE_HTTP_CLIENT_EXECUTE = new ClassMethodFilter(
            ClassMethodFilter.ClassMatchType.SUPERCLASS_OR_INTERFACE, "org.apache.http.impl.client.CloseableHttpClient",
            "doExecute", "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)"
            + "Lorg/apache/http/client/methods/CloseableHttpResponse;", null);

    /**
     * Matches HTTPConnection.setupRequest by its exact descriptor: two strings, an NVPair array, a
     * byte array and an HttpOutputStream in, an HTTPResponse out.
     */
    private static final ClassMethodFilter HTTP_CONNECTION_SETUP_REQUEST = new ClassMethodFilter(
            ClassMethodFilter.ClassMatchType.NAME, "HTTPClient.HTTPConnection", "setupRequest",
            "(Ljava/lang/String;Ljava/lang/String;[LHTTPClient/NVPair;[BLHTTPClient/HttpOutputStream;)LHTTPClient/HTTPResponse;",
            null);

    /**
     * Matches the JDK HTTP client's internal MultiExchange.responseAsync(Executor), which returns
     * a CompletableFuture.
     */
    private static final ClassMethodFilter MULTI_EXCHANGE_RESPONSE_ASYNC = new ClassMethodFilter(
            ClassMethodFilter.ClassMatchType.NAME, "jdk.internal.net.http.MultiExchange", "responseAsync",
            "(Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;", null);

    /**
     * Volatile, so a service made on one thread is seen by the static getters on every other
     * thread; the service constructed last replaces any earlier one.
     */
    private static volatile TransactionMonitoringService instance;

    private final TransactionMonitor transactionMonitor;
    private final TraceContextConfiguration traceContextConfiguration;
    private final IBCIEngineService bciEngineService;
    private final RuleSetApplierFactory ruleSetApplierFactory;
    private final ServletEntryInterceptor servletEntryInterceptor;
    private final JaxRsAnnotationEntryInterceptor jaxRsEntryInterceptor;
    private final JaxRsAsyncMarkerInterceptor jaxRsAsyncMarkerInterceptor;
    private final JaxRsCompletionInterceptor jaxRsCompletionInterceptor;
    /**
     * Lazy, so each exit interceptor is built on its first get() in getRules(), after this
     * constructor has set instance. Injected eagerly, it would be built before the constructor
     * runs, and an exit interceptor made through the base's no-argument constructor would read a
     * null or stale monitor.
     */
    private final Lazy<ApacheHttpClientExitInterceptor> apacheHttpClientExitInterceptor;
    private final Lazy<HTTPConnectionExitInterceptor> httpConnectionExitInterceptor;
    private final Lazy<Java11AsyncClientExitInterceptor> java11AsyncClientExitInterceptor;

    public TransactionMonitoringService(TransactionMonitor transactionMonitor,
                                        TraceContextConfiguration traceContextConfiguration,
                                        IBCIEngineService bciEngineService, RuleSetApplierFactory ruleSetApplierFactory,
                                        ServletEntryInterceptor servletEntryInterceptor,
                                        JaxRsAnnotationEntryInterceptor jaxRsEntryInterceptor,
                                        JaxRsAsyncMarkerInterceptor jaxRsAsyncMarkerInterceptor,
                                        JaxRsCompletionInterceptor jaxRsCompletionInterceptor,
                                        Lazy<ApacheHttpClientExitInterceptor> apacheHttpClientExitInterceptor,
                                        Lazy<HTTPConnectionExitInterceptor> httpConnectionExitInterceptor,
                                        Lazy<Java11AsyncClientExitInterceptor> java11AsyncClientExitInterceptor)
    {
        this.transactionMonitor = transactionMonitor;
        this.traceContextConfiguration = traceContextConfiguration;
        this.bciEngineService = bciEngineService;
        this.ruleSetApplierFactory = ruleSetApplierFactory;
        this.servletEntryInterceptor = servletEntryInterceptor;
        this.jaxRsEntryInterceptor = jaxRsEntryInterceptor;
        this.jaxRsAsyncMarkerInterceptor = jaxRsAsyncMarkerInterceptor;
        this.jaxRsCompletionInterceptor = jaxRsCompletionInterceptor;
        this.apacheHttpClientExitInterceptor = apacheHttpClientExitInterceptor;
        this.httpConnectionExitInterceptor = httpConnectionExitInterceptor;
        this.java11AsyncClientExitInterceptor = java11AsyncClientExitInterceptor;
        // Written last, after every field, so that through the volatile write any thread that
        // reads instance sees a fully built service.
        instance = this;
    }

    /**
     * @return the monitor of the service made last, or null before one is made
     */
    public static ITransactionMonitor getTransactionMonitor()
    {
        // The volatile is read once into a local, so the null check and the field read see the
        // same service.
        TransactionMonitoringService service = instance;
        return service == null ? null : service.transactionMonitor;
    }

    /**
     * @return the trace context configuration of the service made last, or null before one is made
     */
    public static TraceContextConfiguration getTraceContextConfiguration()
    {
        TransactionMonitoringService service = instance;
        return service == null ? null : service.traceContextConfiguration;
    }

    /**
     * Unlike the static getter, this returns this service's own monitor even after a later service
     * has replaced instance.
     */
    public ITransactionMonitor getTransactionMonitorInstance()
    {
        return transactionMonitor;
    }

    public void start()
    {
        // The applier gets this service as the rule set to apply.
        ruleSetApplierFactory.create(logger, bciEngineService, this).apply();
        // The static flag is set only after apply() returns, so it stays unset if applying the
        // rules throws.
        JaxRsCompletionInterceptor.setJaxRsCompletionInterceptorApplied();
    }

    /**
     * A JAX-RS resource method gets the entry interceptor, then the async marker: the marker begins
     * after the entry and ends before it.
     */
    public Collection<TransformationRule> getRules()
    {
        List<TransformationRule> rules = new ArrayList<TransformationRule>();
        // The servlet rule comes first in the list.
        rules.add(new TransformationRule(SERVLET_SERVICE, servletEntryInterceptor));
        for (String annotation : JaxRsAnnotationEntryInterceptor.annotations)
        {
            // Only the annotation is given, so the match rests on the method's annotation and not
            // on a class or method name.
            ClassMethodFilter annotated = new ClassMethodFilter(null, null, null, null, annotation);
            rules.add(new TransformationRule(annotated, jaxRsEntryInterceptor));
            // Both rules share one filter object; each annotation adds two rules.
            rules.add(new TransformationRule(annotated, jaxRsAsyncMarkerInterceptor));
        }
        for (String type : ASYNC_RESPONSE_TYPES)
        {
            // With no descriptor given, the filter names only the method, resume, on types whose
            // superclass or interface is the listed type.
            rules.add(new TransformationRule(new ClassMethodFilter(ClassMethodFilter.ClassMatchType.SUPERCLASS_OR_INTERFACE,
                    type, "resume", null, null), jaxRsCompletionInterceptor));
        }
        // With Dagger's Lazy, the first get() builds the interceptor and later calls return the
        // same object, so calling getRules() again makes no new interceptors.
        rules.add(new TransformationRule(APACHE_HTTP_CLIENT_EXECUTE, apacheHttpClientExitInterceptor.get()));
        rules.add(new TransformationRule(HTTP_CONNECTION_SETUP_REQUEST, httpConnectionExitInterceptor.get()));
        rules.add(new TransformationRule(MULTI_EXCHANGE_RESPONSE_ASYNC, java11AsyncClientExitInterceptor.get()));
        // The count is 1 servlet rule, 2 per JAX-RS annotation, 2 resume rules and 3 exit rules;
        // with 4 annotations that is 1 + 8 + 2 + 3 = 14.
        return rules;
    }
}
