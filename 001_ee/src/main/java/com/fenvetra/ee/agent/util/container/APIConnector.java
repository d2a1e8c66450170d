/*
 * Runs an HTTP GET against a target URI chosen by a subclass and returns the response body,
 * retrying with a growing delay. The map constructor works in a fixed order: it sets the timeouts,
 * the subclass's setTargetURI fills targetUri, and only then are the GET request and the
 * subclass's HTTP client built. executeHttpRequest keeps a body only for status 200, and it closes
 * the shared client once it stops retrying.
 */
package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class APIConnector {

  protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.container.APIConnector");
  private static final String API_CONN_INIT =
    "HTTP client connection properties = { connectTimeout=%s , readTimeout=%s , maxRetryCount=%s} to API Service for fetching container-id";
  private static final long FIVE_SECONDS = 5000;
  private CloseableHttpClient httpClient;
  private HttpRequestBase request;

  private int connectionTimeout;

  private int readTimeout;

  private final int maxAttempts;

  protected Map<String, String> APIProperties;

  protected URI targetUri;

  /**
   * Statuses in this set end the retries at once and yield null; every other non-200 status is
   * retried until the attempts run out.
   */
  private static final Set<Integer> ACCEPTABLE_RESPONSE_CODES = new HashSet<>(Arrays.asList(401, 403));

  /**
   * The attempt count comes from the system property first, then the environment variable, then
   * defaultRetryCount; a non-numeric value makes Integer.parseInt throw, so construction fails. A
   * value of 0 or less still allows one attempt, because the loop checks the limit only after an
   * attempt.
   */
  protected APIConnector(int defaultRetryCount) {
    String retryCount = System.getProperty("appdynamics.containerinfo.max.retry.count");
    if (retryCount == null) {
      retryCount = System.getenv("APPDYNAMICS_CONTAINERINFO_MAX_RETRY_COUNT");
    }
    this.maxAttempts = (retryCount == null) ? defaultRetryCount : Integer.parseInt(retryCount);
  }

  protected APIConnector(Map<String, String> props) {
    this(15); // default retry count is set to 15
    this.APIProperties = props;
    // Order matters: the timeouts must be set before the request config reads them, and
    // setTargetURI must run before createRequestAndHttpClient, which skips both the request and
    // the client when targetUri is still null.
    initConnectorProperties();
    setTargetURI();
    createRequestAndHttpClient();
  }

  private void initConnectorProperties() {
    connectionTimeout = 5000;
    readTimeout = 60000;
  }

  private void createRequestAndHttpClient() {
    if (targetUri != null) {
      request = new HttpGet(targetUri);
      request.setConfig(
        RequestConfig.custom().setConnectTimeout(connectionTimeout).setSocketTimeout(readTimeout).build());
      httpClient = createHttpClient();
    }
  }

  public void setRequest(HttpRequestBase request) {
    this.request = request;
  }

  public CloseableHttpClient getHttpClient() {
    return httpClient;
  }

  public void setHttpClient(CloseableHttpClient client) {
    this.httpClient = client;
  }

  public URI getTargetUri() {
    return targetUri;
  }

  public void setTargetUri(URI targetUri) {
    this.targetUri = targetUri;
  }

  public String getPodNamespace() {
    // Lookup order is the upper-case key, then the dotted key, then plain namespace; the result is
    // null when none of them is present.
    String namespace = APIProperties.get("APPDYNAMICS_POD_NAMESPACE");
    if (namespace == null) {
      namespace = APIProperties.get("appdynamics.pod.namespace");
      if (namespace == null) {
        namespace = APIProperties.get("namespace");
      }
    }
    return namespace;
  }

  /**
   * Returns the body of a 200 response, or null after a 401/403, after maxAttempts failures, or
   * after an interrupt during a wait. With the default 15 attempts the waits are 5, 10, ... 70
   * seconds, which adds up to 525 seconds before giving up.
   */
  public String executeHttpRequest() {
    int currentAttempt = 1;
    HttpHost httpHost = new HttpHost(targetUri.getHost(), targetUri.getPort(), targetUri.getScheme());
    String responseString = null;

    boolean retry = true;

    String logMessage =
      String.format(API_CONN_INIT, connectionTimeout, readTimeout, maxAttempts);
    Console.out().println(logMessage);
    logger.info(logMessage);

    while (retry) {
      logger.info("Executing request (attempt: " + currentAttempt + "/" + maxAttempts + ") " + targetUri);
      CloseableHttpResponse response = null;
      responseString = null;
      try {
        try {
          response = httpClient.execute(httpHost, request);
          int code = response.getStatusLine().getStatusCode();
          HttpEntity entity = response.getEntity();
          // The body is read before the status is judged, so error bodies are also logged and then
          // dropped.
          responseString = EntityUtils.toString(entity, "UTF-8");
          logger.info("Response code: " + code);
          logger.info("Response from Api: " + responseString);
          if (code == 200) { // success
            retry = false;
          } else if (ACCEPTABLE_RESPONSE_CODES.contains(code)) {
            Console.out().println("Unable to extract container id as api returned response: " + responseString);
            retry = false;
            responseString = null;
          } else {
            responseString = null;
          }
        } catch (IOException e) {
          logger.error(e.getMessage(), e);
        } catch (ParseException e) {
          logger.error(e.getMessage(), e);
        } finally {
          if (response != null) {
            response.close();
          }
        }
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
      } finally {
        // stop after the last attempt, otherwise wait with an increasing delay before retrying
        if (currentAttempt >= maxAttempts) {
          retry = false;
          if (responseString == null) {
            Console.out().println("Unable to extract container id even after " + maxAttempts + " attempts.");
          }
        }
        if (!retry) {
          // The client is closed when the loop ends by success, by a 401/403 or at the attempt
          // limit.
          closeHttpClient();
        } else {
          try {
            // The delay grows linearly with the attempt number: 5 s after attempt 1 and 10 s after
            // attempt 2.
            Thread.sleep(currentAttempt * FIVE_SECONDS);
          } catch (InterruptedException e) {
            // An interrupt ends the retries, and the thread keeps its interrupt status.
            logger.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
            retry = false;
            closeHttpClient();
          }
          currentAttempt++;
        }
      }
    }
    return responseString;
  }

  private void closeHttpClient() {
    try {
      httpClient.close();
    } catch (IOException e) {
      logger.error("Error occurred while closing http client.", e);
    }
  }

  /**
   * Subclasses must assign targetUri here; if it stays null, no request or client is created.
   */
  protected abstract void setTargetURI();

  /**
   * Called only when targetUri is non-null; the returned client serves every attempt and is closed
   * when the retries end.
   */
  protected abstract CloseableHttpClient createHttpClient();
}
