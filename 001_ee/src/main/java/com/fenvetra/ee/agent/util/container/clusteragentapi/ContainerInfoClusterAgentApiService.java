/*
 * Fetches the container id through the cluster agent. checkAndInitPropertiesMap builds a fresh
 * propertiesMap and reports whether the fetch service, hostname, container name and a namespace
 * source are all present. createApiConnector hands that map to a ClusterAgentAPIConnector, so the
 * check must run first. parseResponse extracts the containerID from the agent's single-pair JSON
 * reply.
 */
package com.fenvetra.ee.agent.util.container.clusteragentapi;

import com.fenvetra.ee.agent.util.container.ContainerInfoFetchService;

import java.util.Arrays;
import java.util.HashMap;

public class ContainerInfoClusterAgentApiService extends ContainerInfoFetchService {
    private static final String[] requirementsList = new String[] {
            "APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE",
            "HOSTNAME",
            "(APPDYNAMICS_CONTAINER_NAME or appdynamics.container.name)",
            "(APPDYNAMICS_POD_NAMESPACE or appdynamics.pod.namespace or /var/run/secrets/kubernetes.io/serviceaccount/namespace)"
    };

    @Override
    protected boolean checkAndInitPropertiesMap() {
        boolean requirementsPresent = false;
        propertiesMap = new HashMap<>();
        // The && chain short-circuits, so checking stops at the first missing requirement and
        // later properties are never put into the map; each second argument is the alternative
        // name shown in requirementsList.
        requirementsPresent = (checkAndInitProp("APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE", null)
                && checkAndInitProp("HOSTNAME", null)
                && checkAndInitProp("APPDYNAMICS_CONTAINER_NAME", "appdynamics.container.name"));
        // The namespace file in the service-account directory is only consulted when neither
        // namespace property is present.
        requirementsPresent = requirementsPresent && (checkAndInitProp("APPDYNAMICS_POD_NAMESPACE", "appdynamics.pod.namespace")
                || checkFileAndInitProp("/var/run/secrets/kubernetes.io/serviceaccount", "namespace", false));

        return requirementsPresent;
    }

    @Override
    protected String getRequirementsList() {
        return Arrays.toString(requirementsList);
    }

    @Override
    protected void createApiConnector() {
            apiConnector = new ClusterAgentAPIConnector(propertiesMap);
    }

    @Override
    protected String parseResponse(String response) {
        // Expects a single pair such as {"containerID":"abc"}. Only the first ':' splits it, so the
        // id may hold more, as in "containerd://abc".
        String[] kvUnformatted = response.split(":", 2);

        if (kvUnformatted.length == 2) {
            String key = kvUnformatted[0].substring(kvUnformatted[0].indexOf('"') + 1, kvUnformatted[0].lastIndexOf('"'));
            if (key.equals("containerID")) {
                String value = kvUnformatted[1].substring(kvUnformatted[1].indexOf('"') + 1, kvUnformatted[1].lastIndexOf('"'));
                return formatContainerId(value);
            }
        }

        // A reply with no ':' or with a key other than containerID ends here with null.
        logger.warn("Unable to parse json response= " + response);
        return null;
    }
}
