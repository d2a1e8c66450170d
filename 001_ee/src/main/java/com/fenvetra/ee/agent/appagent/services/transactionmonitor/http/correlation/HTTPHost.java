package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import java.net.URI;

/**
 * The server an HTTP exit call goes to, and the URL it calls there.
 */
public class HTTPHost
{
    private final String host;
    private final int port;
    private final String displayURL;

    public HTTPHost(String host, int port, String displayURL)
    {
        this.host = host;
        this.port = port;
        this.displayURL = displayURL;
    }

    /**
     * @param url an absolute URL; without a port, the scheme's default port is taken
     * @throws IllegalArgumentException when url is not a URL
     */
    public static HTTPHost forURL(String url)
    {
        URI uri = URI.create(url);
        int port = uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        return new HTTPHost(uri.getHost(), port, url);
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * @return the called URL, query included (it is scrubbed before it is reported)
     */
    public String getDisplayURL()
    {
        return displayURL;
    }

    @Override
    public String toString()
    {
        return host + ":" + port;
    }
}
