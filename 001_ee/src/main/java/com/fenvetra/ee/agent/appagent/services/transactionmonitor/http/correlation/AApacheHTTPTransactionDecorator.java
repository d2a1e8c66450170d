/*
 * Base for Apache HTTP client interceptors that decorate the outgoing request object with
 * propagation headers. Subclasses choose the request from the call arguments and supply a logger.
 * The reflector writes the headers, and the injected correlator builds the correlation value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.annotation.Nullable;

abstract class AApacheHTTPTransactionDecorator extends AHTTPCorrelationInterceptor {

    protected final IApacheHTTPReflector reflector;
    protected final ITransactionCorrelator txCorrelator;

    protected AApacheHTTPTransactionDecorator(IApacheHTTPReflector reflector,
                                              ITransactionCorrelator txCorrelator,
                                              SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.reflector = reflector;
        this.txCorrelator = txCorrelator;
    }

    protected abstract IADLogger getLogger();

    protected abstract Object getHttpRequestObjectToDecorate(Object[] paramValues);

    /**
     * The carrier comes only from the call arguments; the invoked object and the return value are
     * ignored.
     */
    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        return getHttpRequestObjectToDecorate(paramValues);
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext ctc) {
        return getCorrelationHeader(ctc);
    }

    @Override
    protected void setHttpHeader(Object carrier, String headerName, String headerValue) {
        reflector.setHeader(carrier, headerName, headerValue);
    }

    /**
     * Delegates to the injected correlator so subclasses can override the header value in one
     * place.
     */
    protected String getCorrelationHeader(ICurrentTransactionContext ctc)
    {
        return txCorrelator.getCorrelationHeader(ctc);
    }

    /**
     * Overrides the base default of false, so these exit calls also report response time and
     * errors.
     */
    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }
}
