package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplierFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsAnnotationEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsAsyncMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsCompletionInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The transaction monitoring service: it owns the agent's one transaction monitor and, when
 * started, applies the rules of its entry interceptors.
 */
public class TransactionMonitoringService implements IAgentService, RuleSet
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionMonitoringService");

    private static final ClassMethodFilter SERVLET_SERVICE = new ClassMethodFilter(ClassMethodFilter.ClassMatchType.NAME,
            "jakarta.servlet.http.HttpServlet", "service",
            "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V", null);

    /**
     * The filters match direct supertypes only: Jersey's AsyncResponse implementation implements
     * it through Jersey's AsyncContext.
     */
    private static final String[] ASYNC_RESPONSE_TYPES = { "jakarta.ws.rs.container.AsyncResponse",
            "org.glassfish.jersey.server.AsyncContext" };

    private static volatile TransactionMonitoringService instance;

    private final TransactionMonitor transactionMonitor;
    private final IBCIEngineService bciEngineService;
    private final RuleSetApplierFactory ruleSetApplierFactory;
    private final ServletEntryInterceptor servletEntryInterceptor;
    private final JaxRsAnnotationEntryInterceptor jaxRsEntryInterceptor;
    private final JaxRsAsyncMarkerInterceptor jaxRsAsyncMarkerInterceptor;
    private final JaxRsCompletionInterceptor jaxRsCompletionInterceptor;

    public TransactionMonitoringService(TransactionMonitor transactionMonitor, IBCIEngineService bciEngineService,
                                        RuleSetApplierFactory ruleSetApplierFactory,
                                        ServletEntryInterceptor servletEntryInterceptor,
                                        JaxRsAnnotationEntryInterceptor jaxRsEntryInterceptor,
                                        JaxRsAsyncMarkerInterceptor jaxRsAsyncMarkerInterceptor,
                                        JaxRsCompletionInterceptor jaxRsCompletionInterceptor)
    {
        this.transactionMonitor = transactionMonitor;
        this.bciEngineService = bciEngineService;
        this.ruleSetApplierFactory = ruleSetApplierFactory;
        this.servletEntryInterceptor = servletEntryInterceptor;
        this.jaxRsEntryInterceptor = jaxRsEntryInterceptor;
        this.jaxRsAsyncMarkerInterceptor = jaxRsAsyncMarkerInterceptor;
        this.jaxRsCompletionInterceptor = jaxRsCompletionInterceptor;
        instance = this;
    }

    /**
     * @return the monitor of the service made last, or null before one is made
     */
    public static ITransactionMonitor getTransactionMonitor()
    {
        TransactionMonitoringService service = instance;
        return service == null ? null : service.transactionMonitor;
    }

    public ITransactionMonitor getTransactionMonitorInstance()
    {
        return transactionMonitor;
    }

    public void start()
    {
        ruleSetApplierFactory.create(logger, bciEngineService, this).apply();
        JaxRsCompletionInterceptor.setJaxRsCompletionInterceptorApplied();
    }

    /**
     * A JAX-RS resource method gets the entry interceptor, then the async marker: the marker begins
     * after the entry and ends before it.
     */
    public Collection<TransformationRule> getRules()
    {
        List<TransformationRule> rules = new ArrayList<TransformationRule>();
        rules.add(new TransformationRule(SERVLET_SERVICE, servletEntryInterceptor));
        for (String annotation : JaxRsAnnotationEntryInterceptor.annotations)
        {
            ClassMethodFilter annotated = new ClassMethodFilter(null, null, null, null, annotation);
            rules.add(new TransformationRule(annotated, jaxRsEntryInterceptor));
            rules.add(new TransformationRule(annotated, jaxRsAsyncMarkerInterceptor));
        }
        for (String type : ASYNC_RESPONSE_TYPES)
        {
            rules.add(new TransformationRule(new ClassMethodFilter(ClassMethodFilter.ClassMatchType.SUPERCLASS_OR_INTERFACE,
                    type, "resume", null, null), jaxRsCompletionInterceptor));
        }
        return rules;
    }
}
