package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

/**
 * Names a BT by the prefix of its URI: the first two segments ("/shop/cart/items" gives
 * "/shop/cart"), "/" for the root.
 */
public class URIPrefixNamingScheme
{
    static final int SEGMENTS = 2;

    public URIPrefixNamingScheme(ITransactionMonitor transactionMonitor)
    {
    }

    public String getName(String uri)
    {
        StringBuilder name = new StringBuilder();
        int segments = 0;
        for (String segment : uri.split("/"))
        {
            if (!segment.isEmpty() && segments++ < SEGMENTS)
            {
                name.append('/').append(segment);
            }
        }
        return name.length() == 0 ? "/" : name.toString();
    }
}
