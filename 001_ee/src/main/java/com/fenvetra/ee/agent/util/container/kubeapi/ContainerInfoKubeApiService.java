/*
 * Fetches the container id from the Kubernetes API. checkAndInitPropertiesMap builds a fresh
 * propertiesMap and reports whether the container name, service host and port, hostname, a
 * namespace source, and the service-account token and ca.crt files are all present.
 * createApiConnector passes that map to a KubeAPIConnector. parseResponse scans the returned pod
 * JSON one character at a time, tracking bracket and brace depth inside containerStatuses. It
 * records each status object's name and containerID, stops at the first object whose name matches
 * the configured container, and returns that id after formatContainerId.
 */
package com.fenvetra.ee.agent.util.container.kubeapi;

import com.fenvetra.ee.agent.util.container.ContainerInfoFetchService;

import java.util.Arrays;
import java.util.HashMap;

public class ContainerInfoKubeApiService extends ContainerInfoFetchService {
    private static final String[] requirementsList = new String[] {
            "KUBERNETES_SERVICE_HOST",
            "KUBERNETES_SERVICE_PORT",
            "HOSTNAME",
            "(APPDYNAMICS_CONTAINER_NAME or appdynamics.container.name)",
            "(APPDYNAMICS_POD_NAMESPACE or appdynamics.pod.namespace or /var/run/secrets/kubernetes.io/serviceaccount/namespace)",
            "/var/run/secrets/kubernetes.io/serviceaccount/token",
            "/var/run/secrets/kubernetes.io/serviceaccount/ca.crt"
    };

    @Override
    protected boolean checkAndInitPropertiesMap() {
        boolean requirementsPresent = false;
        propertiesMap = new HashMap<>();
        requirementsPresent = (checkAndInitProp("APPDYNAMICS_CONTAINER_NAME", "appdynamics.container.name")
                && checkAndInitProp("KUBERNETES_SERVICE_HOST", null)
                && checkAndInitProp("KUBERNETES_SERVICE_PORT", null)
                && checkAndInitProp("HOSTNAME", null));
        // Operator precedence makes this requirementsPresent && (namespace property || namespace
        // file) && token && ca.crt, so the token and certificate files are required in every case.
        requirementsPresent = requirementsPresent && (checkAndInitProp("APPDYNAMICS_POD_NAMESPACE", "appdynamics.pod.namespace")
                || checkFileAndInitProp("/var/run/secrets/kubernetes.io/serviceaccount", "namespace", false))
                && checkFileAndInitProp("/var/run/secrets/kubernetes.io/serviceaccount", "token", false)
                && checkFileAndInitProp("/var/run/secrets/kubernetes.io/serviceaccount", "ca.crt", true);

        return requirementsPresent;
    }

    @Override
    protected String getRequirementsList() {
        return Arrays.toString(requirementsList);
    }

    @Override
    protected void createApiConnector() {
        apiConnector = new KubeAPIConnector(propertiesMap);
    }

    @Override
    protected String parseResponse(String response) {
        long startTime = System.currentTimeMillis();
        String containerStatusStart = "containerStatuses\":[";
        // Matching the key together with ":[" puts the array's opening bracket at the end of the
        // matched text.
        int i = response.indexOf(containerStatusStart);
        if (i == -1) {
            logger.warn("Response body does not have 'containerStatuses'");
            return null;
        }

        // From here on the response starts with the 'containerStatuses' list,
        // a JSON array of objects each holding "containerID" and "name" among other keys
        response = response.substring(i);

        // The map holds whichever of the two names supplied the container name, so both names are
        // tried.
        String ourContainerName = propertiesMap.get("APPDYNAMICS_CONTAINER_NAME");
        if (ourContainerName == null) {
            ourContainerName = propertiesMap.get("appdynamics.container.name");
        }

        String finalContainerId = null;

        // parsing to find out container Id

        char[] rawCharArr = response.toCharArray();

        // The scan starts just past the array's '[', so the depth begins at 1 and the loop ends
        // when the matching ']' brings it back to 0; a braceDepth of 1 means inside a status
        // object but not inside an object nested in it.
        int bracketDepth = 1;  // [ , ]
        int tokenPos = containerStatusStart.length();
        int braceDepth = 0; // { , }
        char ch;
        String tempContainerName = "";
        String tempContainerId = "";

        while (bracketDepth != 0) {
            ch = rawCharArr[tokenPos];
            // Only quotes at depth one of both kinds begin a key of the status object itself, so
            // keys of nested objects are never captured.
            if ((ch == '\"') && (braceDepth == 1) && (bracketDepth == 1)) {
                // capture key
                tokenPos++;
                ch = rawCharArr[tokenPos];
                String key = "";
                while (ch != '\"') {
                    key += ch;
                    tokenPos++;
                    ch = rawCharArr[tokenPos];
                }

                // if key = "name" or "containerID" look for value
                if (key.equals("name") || key.equals("containerID")) {
                    // Adding 3 steps past the key's closing quote, the colon and the value's
                    // opening quote, which assumes compact JSON such as "name":"app" with no
                    // spaces.
                    tokenPos += 3;
                    ch = rawCharArr[tokenPos];
                    String val = "";
                    while (ch != '\"') {
                        val += ch;
                        tokenPos++;
                        ch = rawCharArr[tokenPos];
                    }
                    if (key.equals("name")) {
                        tempContainerName = val;
                    } else if (key.equals("containerID")) {
                        tempContainerId = val;
                    }
                }
            } else if ((ch == ':') && (braceDepth == 1) && (rawCharArr[tokenPos +1] == '\"')) {
                // skip Value (which may contain stray brackets)
                tokenPos++;
                // Values of keys other than name and containerID arrive here: the key loop leaves
                // the position on the key's closing quote, so the next pass sees the ':'. Skipping
                // to the value's closing quote keeps brackets or braces inside the string from
                // changing the depths.
                tokenPos++;
                ch = rawCharArr[tokenPos];
                while (ch != '\"') {
                    tokenPos++;
                    ch = rawCharArr[tokenPos];
                }
            } else if (ch == '{') {
                braceDepth++;
            } else if (ch == '}') {
                braceDepth--;
                if (braceDepth == 0) {
                    // A braceDepth back at 0 means one status object has just closed, which is the
                    // only point where its captured name is compared.
                    if (tempContainerName.equals(ourContainerName)) {
                        // we get out, since we found what we were looking for
                        finalContainerId = tempContainerId;
                        break;
                    }
                }
            } else if (ch == '[') {
                bracketDepth++;
            } else if (ch == ']') {
                bracketDepth--;
            }
            tokenPos++;
        }

        // finalContainerId stays null when the array closes without any object's name matching.
        if (finalContainerId != null) {
            String parsedOutput = "For container=" + ourContainerName + " , containerID=" + finalContainerId;
            System.out.println(parsedOutput);  //DEBUG
            logger.info(parsedOutput);
            // The raw id is logged before formatContainerId reshapes it.
            finalContainerId = formatContainerId(finalContainerId);
        } else {
            logger.warn("Container Info NOT present for container=" + ourContainerName);
        }

        long endTime = System.currentTimeMillis();
        logger.info("Time taken in parsing response = " + (endTime - startTime) + " ms");
        return finalContainerId;

    }
}
