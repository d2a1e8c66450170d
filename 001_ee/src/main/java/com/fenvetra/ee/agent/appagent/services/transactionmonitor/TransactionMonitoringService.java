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
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collection;
import java.util.Collections;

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

    private static volatile TransactionMonitoringService instance;

    private final TransactionMonitor transactionMonitor;
    private final IBCIEngineService bciEngineService;
    private final RuleSetApplierFactory ruleSetApplierFactory;
    private final ServletEntryInterceptor servletEntryInterceptor;

    public TransactionMonitoringService(TransactionMonitor transactionMonitor, IBCIEngineService bciEngineService,
                                        RuleSetApplierFactory ruleSetApplierFactory,
                                        ServletEntryInterceptor servletEntryInterceptor)
    {
        this.transactionMonitor = transactionMonitor;
        this.bciEngineService = bciEngineService;
        this.ruleSetApplierFactory = ruleSetApplierFactory;
        this.servletEntryInterceptor = servletEntryInterceptor;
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
    }

    public Collection<TransformationRule> getRules()
    {
        return Collections.singletonList(new TransformationRule(SERVLET_SERVICE, servletEntryInterceptor));
    }
}
