/*
 * Builds the request sent to the cluster agent's containerid endpoint. setTargetURI puts the
 * APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE property into the base URL, adds pod name, container
 * name and namespace as query parameters, and stores the result in the inherited targetUri.
 * createHttpClient supplies a client that sends JSON Accept and Content-Type headers. Both methods
 * override APIConnector hooks and read their settings from the inherited APIProperties map.
 */
package com.fenvetra.ee.agent.util.container.clusteragentapi;

import com.fenvetra.ee.agent.util.container.APIConnector;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;

/**
 * Queries the cluster agent's "containerid" endpoint for the id of this pod's container.
 */
public class ClusterAgentAPIConnector extends APIConnector {
    private static final String TARGET_FORMAT = "http://%s/containerid";

    private static final String POD_NAME_PARAM = "podname";
    private static final String CONTAINER_NAME_PARAM = "containername";
    private static final String NAMESPACE_PARAM = "namespace";

    protected ClusterAgentAPIConnector(int retryCount) {
        super(retryCount);
    }

    public ClusterAgentAPIConnector(Map<String,String> props) {
        super(props);
    }

    @Override
    protected void setTargetURI() {
        String namespace = getPodNamespace();

        String baseUrl = String.format(TARGET_FORMAT, APIProperties.get("APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE"));
        try {
            URIBuilder builder = new URIBuilder(baseUrl);
            // URIBuilder encodes the query values. The namespace comes from getPodNamespace(); the
            // container name is stored under whichever name supplied it.
            targetUri = builder.addParameter(POD_NAME_PARAM, APIProperties.get("HOSTNAME"))
                    .addParameter(CONTAINER_NAME_PARAM, APIProperties.getOrDefault("APPDYNAMICS_CONTAINER_NAME", APIProperties.get("appdynamics.container.name")))
                    .addParameter(NAMESPACE_PARAM, namespace)
                    .build();
        } catch (URISyntaxException e) {
            // On a malformed base URL the error is only logged and targetUri is not assigned, so
            // callers get no exception.
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected CloseableHttpClient createHttpClient() {
        List<Header> headerList = new ArrayList<>();
        headerList.add(new BasicHeader("Accept", "application/json"));
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        // Default headers go on every request this client sends, so the request code does not need
        // to set them.
        return HttpClients.custom().setDefaultHeaders(headerList).build();
    }

}
