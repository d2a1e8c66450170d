/*
 * Checks three rules of the transaction core through their public entry points. A ServletMatcher
 * built with both URI naming schemes derives a BT name from a request URI. CorrelationHeaders
 * splits a header into key/value pairs, and SensitiveDataScrubber masks query values. Each test
 * builds its own objects, so no state carries from one test to the next.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URINamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URIPrefixNamingScheme;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the transaction core carries: BT names from URIs, the correlation header's pairs and
 * the scrubbing of query values.
 */
class TransactionRulesTest
{
    /**
     * Wrapped by ServletRequest; only getRequestURI is offered, so the matcher can name the BT
     * from the URI alone.
     */
    public static class Request
    {
        private final String uri;

        Request(String uri)
        {
            this.uri = uri;
        }

        public String getRequestURI()
        {
            return uri;
        }
    }

    /**
     * Builds a new matcher on each call, with null for every configuration argument, and returns
     * the name it gives the wrapped request.
     */
    private static String name(String uri)
    {
        ServletMatcher matcher = new ServletMatcher(null, new URINamingScheme(null), new URIPrefixNamingScheme(null));
        return matcher.getTransactionName(new ServletRequest(null, "x", new Request(uri)));
    }

    @Test
    void aBTIsNamedByTheFirstTwoSegmentsOfItsURI()
    {
        // Segments past the second are dropped, empty segments from doubled or trailing slashes
        // are skipped, and a ;jsessionid parameter ends its segment; a URI left with no segment,
        // or a null URI, gives "/".
        assertEquals("/shop/cart", name("/shop/cart/items/3"));
        assertEquals("/shop/cart", name("//shop//cart/"));
        assertEquals("/shop/cart", name("/shop/cart;jsessionid=A1/x"));
        assertEquals("/shop", name("/shop"));
        assertEquals("/", name("/"));
        assertEquals("/", name(";jsessionid=A1"));
        assertEquals("/", name(null));
    }

    @Test
    void theCorrelationHeaderIsReadAsKeyValuePairs()
    {
        // Keys and values are trimmed and only the first '=' splits a pair, so q keeps "a=b". A
        // bare key such as flag has no value, and a null header has no values and prints as
        // "none".
        CorrelationHeaders headers = CorrelationHeaders.create("btid=4; btname = /shop/cart ;exitid=7;flag;q=a=b");
        assertEquals("/shop/cart", headers.getValue(CorrelationHeaders.BT_NAME));
        assertEquals("4", headers.getValue("btid"));
        assertEquals("a=b", headers.getValue("q"));
        assertNull(headers.getValue("flag"));
        assertNull(CorrelationHeaders.create(null).getValue(CorrelationHeaders.BT_NAME));
        assertEquals("none", CorrelationHeaders.create(null).toString());
    }

    @Test
    void queryValuesAreScrubbedFromURIsAndURLs()
    {
        SensitiveDataScrubber scrubber = new SensitiveDataScrubber();
        // Each query value becomes *** while keys and separators stay, and a key with no '=' is
        // left alone. In a URL an empty key's value is masked too and the trailing '&' is kept.
        assertEquals("/login?user=***&pw=***&remember", scrubber.scrubURI("/login?user=bob&pw=x&remember", "-"));
        assertEquals("/login", scrubber.scrubURI("/login", "/login"));
        assertEquals("http://h:80/a?k=***&=***&", scrubber.scrubURL("http://h:80/a?k=v&=x&"));
        assertNull(scrubber.scrubURL(null));
    }
}
