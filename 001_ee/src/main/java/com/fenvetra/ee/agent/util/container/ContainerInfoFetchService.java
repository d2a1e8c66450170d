/*
 * Base for services that gather settings into a map, build an APIConnector from them, call the API
 * and parse a container ID from the reply. The map and the connector are static, so all instances
 * and subclasses share one of each. A caller runs checkAndInitRequirements first, which has the
 * subclass fill the map and create the connector. Only if that returns true does it call
 * extractContainerId, which runs the connector's request and passes a non-null body to the
 * subclass's parseResponse.
 */
package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public abstract class ContainerInfoFetchService {

  protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.container.ContainerInfoFetchService");
  protected static Map<String, String> propertiesMap;
  protected static APIConnector apiConnector;

  public void setPropertiesMap(Map<String, String> propertiesMap) {
    ContainerInfoFetchService.propertiesMap = propertiesMap;
  }

  public void setApiConnector(APIConnector apiConnector) {
    ContainerInfoFetchService.apiConnector = apiConnector;
  }

  /**
   * The environment variable is read first, and the system property only when the variable is
   * unset, so a variable that is set but empty fails without the fallback. The value is stored
   * under whichever name supplied it, and propertiesMap must already be set.
   */
  protected static boolean checkAndInitProp(String envPropName, String sysPropName) {
    String propName = envPropName;
    String value = System.getenv(envPropName);
    if (value == null && sysPropName != null) {
      propName = sysPropName;
      value = System.getProperty(sysPropName);
    }
    if (value == null || value.isEmpty()) {
      logger.warn(propName + " Not Found or empty!");
      return false;
    }
    propertiesMap.put(propName, value);
    return true;
  }

  /**
   * For cert files the absolute path is stored; for other files the trimmed first line is stored
   * under fileName, so a file whose first line is blank fails even if later lines hold text.
   */
  protected static boolean checkFileAndInitProp(String dirName, String fileName, boolean isCertFile) {
    File file = new File(dirName + File.separatorChar + fileName);
    if (!isFilePresent(file)) {
      logger.warn(file.getAbsolutePath() + " Not present or readable or empty");
      return false;
    }
    try {
      if (isCertFile) {
        propertiesMap.put(fileName, file.getAbsolutePath());
        return true;
      }
      String data;
      try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
        // isFilePresent rejects zero-length files, so readLine returns at least an empty line
        // here.
        data = reader.readLine().trim();
      }
      if (data.isEmpty()) {
        logger.warn(file.getAbsolutePath() + " is empty");
        return false;
      }
      propertiesMap.put(fileName, data);
      return true;
    } catch (IOException e) {
      logger.error("Cannot Read " + file.getAbsolutePath() + " : " + e.getMessage());
      return false;
    }
  }

  private static boolean isFilePresent(File nameFile) {
    return nameFile.exists() && nameFile.canRead() && nameFile.length() != 0;
  }

  public String extractContainerId() {

    long startTime = System.currentTimeMillis();
    String response = executeApiRequest();

    logger.info("Time taken in executing request = " + (System.currentTimeMillis() - startTime) + " ms");

    if (response == null) {
      logger.warn("No response body to parse for 'containerID' or 'containerStatuses'");
      return null;
    }
    return parseResponse(response);
  }

  private String executeApiRequest() {
    return apiConnector.executeHttpRequest();
  }

  protected String formatContainerId(String unFormattedId) {
    String formattedId = null;
    formattedId = unFormattedId.substring(unFormattedId.lastIndexOf("/") + 1);

    if (formattedId.matches("^[a-fA-F0-9]+$")) {
      logger.info("Detected appropriate hex string container ID: " + formattedId);
      return formattedId;
    }
    logger.warn("Container ID is not a valid hex string: " + formattedId);

    return null;
  }

  protected abstract boolean checkAndInitPropertiesMap();

  protected abstract String getRequirementsList();

  protected abstract void createApiConnector();

  protected abstract String parseResponse(String responseBody);

  public String getPropertiesMapString() {
    StringBuilder sb = new StringBuilder();
    sb.append('{');
    // Entries are joined as key=value separated by a comma and a space, with the token value
    // masked; an empty map gives {}.
    for (Iterator<Map.Entry<String, String>> itr = propertiesMap.entrySet().iterator(); itr.hasNext(); ) {
      Map.Entry<String, String> entry = itr.next();
      final String key = entry.getKey();
      final String value = entry.getValue();
      sb.append(key).append('=').
        append(key.equals("token") ? "*********" : value);
      if (itr.hasNext()) {
        sb.append(',').append(' ');
      } else {
        break;
      }
    }
    return sb.append('}').toString();
  }

  public boolean checkAndInitRequirements() {

    boolean resultsForPass;
    String logMessage;

    resultsForPass = checkAndInitPropertiesMap();
    if (resultsForPass) {

      logMessage = "API service Properties Successfully Initialized: " + getPropertiesMapString();
      Console.out().println(logMessage);
      logger.info(logMessage);
      createApiConnector();
      // Both must be non-null, and APIConnector builds its client only when a target URI was set;
      // createApiConnector must leave apiConnector assigned, because it is read right here.
      if (apiConnector.getTargetUri() != null && apiConnector.getHttpClient() != null) {
        return true;
      } else {
        logMessage = "Could not create Http Client for URI - " +
          (apiConnector.getTargetUri() == null ? "null" : apiConnector.getTargetUri().toString());
        Console.out().println(logMessage);
        logger.warn(logMessage);
        return false;
      }
    } else {
      // Only this branch falls through to the requirements list below; a connector failure returns
      // without logging it.
      logMessage = "API service Properties partially Initialized: " + getPropertiesMapString();
      Console.out().println(logMessage);
      logger.warn(logMessage);
    }
    logMessage = "Failed to create ContainerInfoFetchService. Make sure, following are configured and accessible to Agent\n" + getRequirementsList();
    logger.warn(logMessage);
    return false;
  }

}
