/*
 * Decides whether an HTTP status code counts as an error, and reports it once per transaction to
 * the error monitor and the current span. reportHTTPErrorCode skips a code that is 200, outside
 * the configured min/max bounds, or seen while the controller link is down. It finds the
 * transaction context from an async payload or the current thread. It picks an error config for
 * that business transaction, or falls back to static defaults, and may count the failing URL. It
 * sets an in-error flag on the BT context that only closeErrorReport clears, so callers must pair
 * the two calls. Per-code URL counters live in a bounded map shared by all threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import dagger.Lazy;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Responsible for analyzing and reporting HTTP errors
 *
 *
 */
@Singleton
@NodePropertyListener(id = "HTTPErrorCodeReporter")
public class HTTPErrorCodeReporter
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.HTTPErrorCodeInterceptorHelper");

    /**
     * Bucket name that takes the counts of every new URL once an error code already holds the
     * maximum number of distinct URLs.
     */
    private static final String UNKNOWN_URL = "Uncategorized";

    private static final int HTTP_SUCCESS = 200;

    /**
     * Inclusive bounds, where null means unbounded on that side; for example, with min 400 and max
     * 599, 404 passes and 302 or 600 is skipped. They are volatile so a value set by
     * setMinMaxErrors on another thread is seen by reporting threads.
     */
    private volatile ADInteger minError = null;
    private volatile ADInteger maxError = null;


    /**
     * Each key is also its own value, so a lookup with a key built from just the code returns the
     * stored instance that carries that code's per-URL counters.
     */
    private final ADConcurrentHashMap<HttpErrorCodeKey, HttpErrorCodeKey> httpErrorCounters;

    private final IConfigurationChannel configChannel;

    private final SensitiveDataScrubber sensitiveDataScrubber;

    private final Lazy<ErrorMonitor> errorMonitor;

    private final Lazy<TransactionMonitoringService> tms;

    private final AsyncPayloadContextMap asyncPayloadContextMap;

    /**
     * When true, url will be added to the error message when reporting an http error code.  Default is false
     */
    private volatile boolean reportErrorCodePerUrl = false;

    @Inject
    public HTTPErrorCodeReporter(Lazy<ErrorMonitor> errorMonitor,
                                 Lazy<TransactionMonitoringService> tms,
                                 IConfigurationChannel configChannel,
                                 SensitiveDataScrubber sensitiveDataScrubber,
                                 IConfigManager configManager,
                                 AsyncPayloadContextMap asyncPayloadContextMap)
    {
        this.errorMonitor = errorMonitor;
        this.tms = tms;
        this.configChannel = configChannel;
        this.sensitiveDataScrubber = sensitiveDataScrubber;
        // Caps the number of tracked error codes at 500; the two strings are handed to the bounded
        // map to identify this limit.
        this.httpErrorCounters = new BoundedConcurrentHashMap<HttpErrorCodeKey, HttpErrorCodeKey>(500, "TransactionMonitoringService", "HTTPErrorCodeInterceptorHelper-httpErrorCounters-limit");
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        // Registers this instance for config property changes; setReportErrorCodePerUrl at the end
        // is its annotated property.
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * Reports an http error code
     *
     * @param errorCode err code
     * @param servletResponse Not null when calling from the servlet api; null when calling asynchronously from other places
     */
    public void reportHTTPErrorCode(final int errorCode, Object servletResponse, URIExtractor uriExtractor, Object payload)
    {
        if (errorCode == HTTP_SUCCESS ||
                (minError != null && errorCode < minError.get()) ||
                (maxError != null && errorCode > maxError.get()))
        {
            // Skip the success code and codes outside the configured range
            return;
        }
        // Nothing is reported or counted while the controller is unreachable.
        if (!configChannel.isControllerCommunicationActive())
        {
            return;
        }
        // An async caller passes a payload and the context comes from the async map; a synchronous
        // caller uses the thread's current transaction. If a payload has no mapping, ctc stays
        // null and the global configs apply.
        ICurrentTransactionContext ctc = null;
        if(payload != null) {
            AsyncTransactionContext asyncCtx = asyncPayloadContextMap.get(payload);
            if(asyncCtx != null) {
                ctc = asyncCtx.getCtc();
            } else {
                logger.debug("cannot find ctc for payload");
            }
        } else {
            ctc = tms.get().getTransactionMonitorInstance().getCurrentTransaction();
        }
        // An error code is reported at most once per transaction; the flag is set after a
        // successful report at the end of this method.
        if (ctc != null && ctc.isErrorCodeSet())
        {
            return;
        }
        // Reentrancy guard: if an outer interceptor is already reporting on this BT context, a
        // nested call stops here. Once set below, the flag stays set on every later early return
        // until closeErrorReport runs.
        if (tms.get().getTransactionMonitorInstance().getBTContext().isInHttpErrorContext())
        {
            return;
        }
        tms.get().getTransactionMonitorInstance().getBTContext().setInHttpErrorContext(true);

        if (logger.isDebugEnabled())
        {
            logger.debug("reporting HTTP error code from error code interceptor" + " [" + errorCode + "]");
        }

        // A btId of -1 (no context) normally selects the global configs in getErrorCodeConfigs.
        final long btId = fetchBusinessTransactionId(ctc);
        HttpErrorCodeConfig[] errorCodeConfigs = getErrorCodeConfigs(btId);

        HttpErrorCodeConfig errorConfigToReport = null;
        boolean isTxError = false;
        boolean shouldCaptureURL = false;

        // The first config that matches the code wins. A matching disabled config ends the report
        // entirely, so the static defaults below are never tried for that code.
        for (HttpErrorCodeConfig codeConfig : errorCodeConfigs)
        {
            if (codeConfig.isError(errorCode))
            {
                if(codeConfig.isDisabled())
                {
                    // Disabled by user, skip this error code
                    return;
                }

                isTxError = true;
                errorConfigToReport = codeConfig;
                shouldCaptureURL = codeConfig.isCaptureURL();
                break;
            }
        }

        // Static defaults are used only when enabled and when no configured entry matched.
        if (tms.get().getTransactionMonitorInstance().isEnableDefaultHTTPErrorCode() && errorConfigToReport == null)
        {
            // Time to use static error configs
            errorConfigToReport = HttpErrorCodeConfig.getStaticErrorCode(errorCode);
            if (errorConfigToReport != null)
            {
                isTxError = true;
                shouldCaptureURL = errorConfigToReport.isCaptureURL();
            }
        }

        String url = null;
        // URL capture needs both the global setting and the matched config's own flag, so an
        // unmatched code never updates the counters.
        if (tms.get().getTransactionMonitorInstance().isCaptureErrorURLs() && shouldCaptureURL)
        {
            url = captureErrorURLs(errorCode, servletResponse, logger, uriExtractor);
        }

        if (errorConfigToReport != null)
        {
            // For example, code 404 with url "/cart" and per-URL reporting on gives "404 - /cart";
            // with it off, the context is just "404".
            String errorContext = String.valueOf(errorCode);
            if (url != null && reportErrorCodePerUrl)
            {
                errorContext += " - " + url;
            }
            IErrorObject errorObject = ErrorObjectFactory.getHttpErrorCodeErrorObject(errorConfigToReport, errorContext ,reportErrorCodePerUrl);
            // A null from the factory means nothing is reported and the transaction is not marked,
            // so a later code in the same transaction can still be reported.
            if (null != errorObject)
            {
                errorObject.setErrorCode(errorCode);
                errorObject.setIsTransactionError(isTxError);
                errorMonitor.get().reportError(errorObject);

                errorMonitor.get().reportSpanError(errorObject.getSummary(), ctc);

                if (ctc != null)
                {
                    // only report this error code once on the transactions (if there are subsequent http calls, they will be ignored)
                    ctc.setErrorCodeSet(true);
                }
            }
        }
    }

    /**
     * Per-business-transaction overrides take precedence over the global list; a btId missing from
     * the override map, or a null map, yields the global configs.
     */
    protected HttpErrorCodeConfig[] getErrorCodeConfigs(long btId)
    {
        Map<Long, HttpErrorCodeConfig[]> entityMap = errorMonitor.get().getEntityHttpErrorCodeConfigsMap().get();
        if(entityMap != null && entityMap.containsKey(btId))
            return entityMap.get(btId);

        return errorMonitor.get().getHttpErrorCodes();
    }

    /**
     * Retrieves the business transaction ID from the CTC
     *
     * @param ctc
     * @return business transaction id
     */
    private static long fetchBusinessTransactionId(ICurrentTransactionContext ctc)
    {
        // Uses the context's own transaction id when it has one. It falls back to the original
        // context's transaction only while the id is still -1.
        long btId = -1L;

        if (ctc == null)
            return btId;

        if (ctc.getTransaction() != null)
        {
            btId = ctc.getTransaction().getId();
        }

        if (btId == -1 && ctc.getOriginalCTC() != null)
        {
            btId = ctc.getOriginalCTC().getTransaction().getId();
        }

        return btId;
    }

    /**
     * Should be used when a high level interceptor has finished reporting an HTTP error
     */
    public void closeErrorReport()
    {
        // Clears the guard set in reportHTTPErrorCode; until this runs, every further report on
        // the same BT context is skipped.
        tms.get().getTransactionMonitorInstance().getBTContext().setInHttpErrorContext(false);
    }

    /**
     * Either bound may be null to leave that side open.
     */
    public void setMinMaxErrors(ADInteger minError, ADInteger maxError)
    {
        this.minError = minError;
        this.maxError = maxError;
    }

    /**
     * Prefers the URI recorded in HTTPInfo and otherwise asks the extractor to read it from the
     * servlet response. It then increments a counter keyed by error code and scrubbed URI, and
     * returns the URI it counted, or null when no URI was found.
     */
    private String captureErrorURLs(int errorCode, Object servletResponse, IADLogger logger, URIExtractor uriExtractor)
    {
        String uri = HTTPInfo.getRequestURI();
        if (uri != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Found URI from HTTPInfo: [" + errorCode + "] " + uri);
            }
        }
        else
        {
            uri = uriExtractor.getUri(logger, servletResponse);

            if (logger.isDebugEnabled())
            {
                logger.debug("Found URI from ServletResponse: [" + errorCode + "] " + (uri != null? uri : "unknown"));
            }
        }

        if (uri != null)
        {
            HttpErrorCodeKey key = httpErrorCounters.get(new HttpErrorCodeKey(errorCode));
            ADConcurrentHashMap<String, IAgentAtomicInteger> urlMap = key!= null ? key.getValue() : null;
            if (urlMap == null)
            {
                HttpErrorCodeKey newKey = errorMonitor.get().getHttpErrorCodeKey(errorCode);
                // putIfAbsent settles a race between threads adding the same code: the loser
                // adopts the winner's URL map, so counts are never split across two maps.
                HttpErrorCodeKey previousKey = this.httpErrorCounters.putIfAbsent(newKey, newKey);
                if (previousKey != null)
                {
                    // other thread already added
                    urlMap = previousKey.getValue();
                }
                else
                {   // this thread won
                    urlMap = newKey.getValue();
                }
            }
            // Scrubbing happens before counting, so counters and the returned URL use the scrubbed
            // form.
            uri = sensitiveDataScrubber.scrubURI(uri, uri);
            IAgentAtomicInteger counter = urlMap.get(uri);
            if (counter == null)
            {
                // For example, with a limit of 3 and three URLs already stored, a fourth distinct
                // URI is counted under "Uncategorized". That bucket, once created, can take the
                // map one entry past the limit.
                if (urlMap.size() >= errorMonitor.get().getMaxUrlsKeptPerErrorCode())
                {
                    // collapse all other urls into a single url for this error code
                    uri = UNKNOWN_URL;
                    counter = urlMap.get(uri);
                }
                if (counter == null)
                {
                    counter = new AgentAtomicIntegerImpl(0);
                    // Another thread may have inserted the same URI meanwhile; its counter is
                    // reused so no increment is lost.
                    IAgentAtomicInteger oldCounter = urlMap.putIfAbsent(uri, counter);
                    if (oldCounter != null)
                    {
                        counter = oldCounter;
                    }
                }
            }
            counter.incrementAndGet();
            // The returned value may be "Uncategorized" rather than the real URI, and that is what
            // goes into the error context.
            return uri;
        }
        return null;
    }

    /**
     * Returns all currently captured error urls.
     */
    public ADConcurrentHashMap<HttpErrorCodeKey, HttpErrorCodeKey> getAllErrorURLs()
    {
        // Returns the live shared map, so callers see ongoing updates.
        return httpErrorCounters;
    }

    /**
     * Driven by the node property of the same key; it controls whether the URL is appended to the
     * error context and passed to the error object factory.
     */
    @NodeProperty(key="enable-http-error-code-url-report", defaultValue = "false",
            description = "sets whether url should be reported for detected http error code")
    public void setReportErrorCodePerUrl(boolean reportErrorCodePerUrl) {
        this.reportErrorCodePerUrl = reportErrorCodePerUrl;
    }
}
