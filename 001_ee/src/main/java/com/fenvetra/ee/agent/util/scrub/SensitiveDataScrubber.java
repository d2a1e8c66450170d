package com.fenvetra.ee.agent.util.scrub;

/**
 * Masks what may be sensitive in the URIs and URLs the agent reports: every value of the query.
 * For example "/login?user=bob&pw=x" becomes "/login?user=***&pw=***".
 */
public class SensitiveDataScrubber
{
    static final String MASK = "***";

    /**
     * @return uri with its query values masked, or original when uri has no query
     */
    public String scrubURI(String uri, String original)
    {
        int query = uri == null ? -1 : uri.indexOf('?');
        if (query < 0)
        {
            return original;
        }
        StringBuilder scrubbed = new StringBuilder(uri.substring(0, query + 1));
        String[] params = uri.substring(query + 1).split("&", -1);
        for (int i = 0; i < params.length; i++)
        {
            int eq = params[i].indexOf('=');
            scrubbed.append(i > 0 ? "&" : "").append(eq < 0 ? params[i] : params[i].substring(0, eq + 1) + MASK);
        }
        return scrubbed.toString();
    }

    /**
     * @return url with its query values masked
     */
    public String scrubURL(String url)
    {
        return scrubURI(url, url);
    }
}
