package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

/**
 * An HTTP error code as a map key, equal by its code, carrying that code's per-URL counters.
 */
public class HttpErrorCodeKey
{
    private final int errorCode;
    private final ADConcurrentHashMap<String, IAgentAtomicInteger> value;

    /**
     * A key to look up with; it carries no counters.
     */
    public HttpErrorCodeKey(int errorCode)
    {
        this(errorCode, null);
    }

    public HttpErrorCodeKey(int errorCode, ADConcurrentHashMap<String, IAgentAtomicInteger> value)
    {
        this.errorCode = errorCode;
        this.value = value;
    }

    /**
     * @return the counters by URL, or null for a lookup key
     */
    public ADConcurrentHashMap<String, IAgentAtomicInteger> getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof HttpErrorCodeKey && ((HttpErrorCodeKey) o).errorCode == errorCode;
    }

    @Override
    public int hashCode()
    {
        return errorCode;
    }
}
