/*
 * Supplies the container ID through one shared instance and fetches it lazily on the first
 * request. A configured fetch service name selects an HTTP API service; otherwise cgroup v1
 * detection is tried and then cgroup v2.
 */
package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.container.clusteragentapi.ContainerInfoClusterAgentApiService;
import com.fenvetra.ee.agent.util.container.kubeapi.ContainerInfoKubeApiService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class ContainerIdExtractor {
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.container.ContainerIdExtractor");
  public static final String INVALID_CONTAINER_ID = "000000000000000000000000000000000000000000000000000000000000000";

  private static final ContainerIdExtractor INSTANCE = new ContainerIdExtractor();
  private String containerID;
  private boolean useContainerInfoFetchService = false;

  private ContainerIdExtractor() {
  }

  public static ContainerIdExtractor getInstance() {
    return INSTANCE;
  }

  /**
   * A null result is not cached, so each later call runs detection again; the service path never
   * returns null.
   */
  public String getContainerID() {
    if (containerID == null) {
      containerID = fetchContainerID();
    }
    return containerID;
  }

  public boolean shouldUseContainerInfoFetchService() {
    return useContainerInfoFetchService;
  }

  private String fetchContainerID() {
    String id = null;
    // The system property is used unless it is null or empty, in which case the environment
    // variable is read instead.
    String containerInfoFetchService = System.getProperty("appdynamics.containerinfo.fetch.service");
    if (containerInfoFetchService == null || containerInfoFetchService.isEmpty()) {
      containerInfoFetchService = System.getenv("APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE");
    }
    // Any non-empty value selects the service path, sets the flag returned by
    // shouldUseContainerInfoFetchService and skips cgroup detection.
    if (containerInfoFetchService != null && !containerInfoFetchService.isEmpty()) {
      useContainerInfoFetchService = true;
      return fetchContainerIDFromService(containerInfoFetchService);
    }

    AbstractCGroupDetector cGroup = new CGroupV1Detector(logger);
    id = cGroup.discoverContainerId();
    if (id != null) {
      return id;
    }
    cGroup = new CGroupV2Detector(logger);
    return cGroup.discoverContainerId();
  }

  private String fetchContainerIDFromService(String fetchServiceType) {
    String id = null;
    logger.info("Fetching container info from " + fetchServiceType);
    ContainerInfoFetchService containerInfoFetchService;
    // Only the exact value kubeapi picks the kube API service; any other value, including a
    // misspelling of it, picks the cluster agent service.
    if (fetchServiceType.equals("kubeapi")) {
      containerInfoFetchService = new ContainerInfoKubeApiService();
    } else {
      containerInfoFetchService = new ContainerInfoClusterAgentApiService();
    }
    if (containerInfoFetchService != null) {
      if (containerInfoFetchService.checkAndInitRequirements()) {
        id = containerInfoFetchService.extractContainerId();
      }
    }
    // Unmet requirements and a failed request both map to INVALID_CONTAINER_ID rather than null.
    return (id == null) ? INVALID_CONTAINER_ID : id;
  }
}
