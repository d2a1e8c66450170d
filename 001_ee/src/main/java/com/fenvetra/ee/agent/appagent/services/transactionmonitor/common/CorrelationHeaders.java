package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The agent's own correlation header: a plain list of key=value pairs separated by ';', sent on
 * exit calls and read on entries, where it continues the upstream business transaction.
 */
public class CorrelationHeaders
{
    /** The HTTP header that carries it. */
    public static final String HEADER_NAME = "singularityheader";

    public static final String PAIR_SEPARATOR = ";";

    /** The key of the upstream BT's name. */
    public static final String BT_NAME = "btname";

    /** The key of the upstream BT's id. */
    public static final String BT_ID = "btid";

    /** The key of the exit call's number in the upstream BT. */
    public static final String EXIT_CALL_ID = "exitid";

    /** The key of an async exit's caller chain: its links, "BTID:ADDID", joined by ','. */
    public static final String CALLER_CHAIN = "callerchain";

    private final String singularityHeader;

    private CorrelationHeaders(String singularityHeader)
    {
        this.singularityHeader = singularityHeader;
    }

    /**
     * @param singularityHeader the header's value, or null for none
     */
    public static CorrelationHeaders create(String singularityHeader)
    {
        return new CorrelationHeaders(singularityHeader);
    }

    /**
     * @return the header's value, or null when none came in
     */
    public String getSingularityHeader()
    {
        return singularityHeader;
    }

    /**
     * @return the value of key in the header, or null when the header has no such pair
     */
    public String getValue(String key)
    {
        if (singularityHeader == null)
        {
            return null;
        }
        for (String pair : singularityHeader.split(PAIR_SEPARATOR))
        {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(key))
            {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        return singularityHeader == null ? "none" : singularityHeader;
    }
}
