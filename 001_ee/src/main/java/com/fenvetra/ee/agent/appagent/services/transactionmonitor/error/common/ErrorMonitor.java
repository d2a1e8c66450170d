package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reports errors: each one is logged, and a transaction error is recorded on the business
 * transaction running on the thread. Holds the HTTP error code configs: the global list and those
 * of single BTs by BT id (none are configured here, so the static defaults of HttpErrorCodeConfig
 * apply).
 */
public class ErrorMonitor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ErrorMonitor");

    private static final int MAX_URLS_KEPT_PER_ERROR_CODE = 50;

    private final AtomicReference<Map<Long, HttpErrorCodeConfig[]>> entityHttpErrorCodeConfigsMap =
            new AtomicReference<Map<Long, HttpErrorCodeConfig[]>>();

    private final HttpErrorCodeConfig[] httpErrorCodes = new HttpErrorCodeConfig[0];

    public void reportError(IErrorObject error)
    {
        ICurrentTransactionContext ctc = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        if (ctc != null && error.isTransactionError())
        {
            ctc.addError(error);
        }
        logger.info("Error reported: code=" + error.getErrorCode() + " summary=[" + error.getSummary() + "] BT="
                + (ctc == null ? "none" : ctc.getTransaction().getName()));
    }

    /**
     * No spans are kept by this agent: the error is only logged, with the BT when there is one.
     *
     * @param ctc may be null
     */
    public void reportSpanError(String summary, ICurrentTransactionContext ctc)
    {
        logger.debugParams("span error [{}] of BT {}", summary, ctc == null ? "none" : ctc.getTransaction().getName());
    }

    /**
     * @return the configs of single BTs by BT id; the map is null when there are none
     */
    public AtomicReference<Map<Long, HttpErrorCodeConfig[]>> getEntityHttpErrorCodeConfigsMap()
    {
        return entityHttpErrorCodeConfigsMap;
    }

    public HttpErrorCodeConfig[] getHttpErrorCodes()
    {
        return httpErrorCodes;
    }

    /**
     * @return a new key for errorCode, with an empty per-URL counter map
     */
    public HttpErrorCodeKey getHttpErrorCodeKey(int errorCode)
    {
        return new HttpErrorCodeKey(errorCode, new ADConcurrentHashMap<String, IAgentAtomicInteger>());
    }

    public int getMaxUrlsKeptPerErrorCode()
    {
        return MAX_URLS_KEPT_PER_ERROR_CODE;
    }
}
