package com.fenvetra.ee.agent.util.container.kubeapi;

import com.fenvetra.ee.agent.util.container.APIConnector;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContexts;

/**
 * Reads this pod from the Kubernetes API server: GET /api/v1/namespaces/NS/pods/HOSTNAME over
 * HTTPS with the service account's bearer token, trusting only the CA in the service account's
 * ca.crt file. Host names are verified as usual.
 */
public class KubeAPIConnector extends APIConnector {

    KubeAPIConnector(Map<String, String> props) {
        super(props);
    }

    @Override
    protected void setTargetURI() {
        try {
            targetUri = new URIBuilder().setScheme("https")
                    .setHost(APIProperties.get("KUBERNETES_SERVICE_HOST"))
                    .setPort(Integer.parseInt(APIProperties.get("KUBERNETES_SERVICE_PORT")))
                    .setPathSegments("api", "v1", "namespaces", getPodNamespace(), "pods", APIProperties.get("HOSTNAME"))
                    .build();
        } catch (URISyntaxException | NumberFormatException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Returns null when the CA file cannot be read or the TLS context cannot be built.
     */
    @Override
    protected CloseableHttpClient createHttpClient() {
        String caFile = APIProperties.get("ca.crt");
        try (InputStream in = new FileInputStream(caFile)) {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                trusted.setCertificateEntry("ca" + trusted.size(), cert);
            }
            return HttpClients.custom()
                    .setSSLContext(SSLContexts.custom().loadTrustMaterial(trusted, null).build())
                    .setDefaultHeaders(Arrays.asList(
                            new BasicHeader("Authorization", "Bearer " + APIProperties.get("token")),
                            new BasicHeader("Accept", "application/json")))
                    .build();
        } catch (Exception e) {
            logger.error("Cannot set up TLS trusting the CA in " + caFile, e);
            return null;
        }
    }
}
