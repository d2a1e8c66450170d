package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds this process's container id in one of its /proc files: group 1 of the first line the
 * subclass's pattern matches. Never throws; null when nothing matches or the file cannot be read.
 */
abstract class AbstractCGroupDetector {

  private final IADLogger logger;
  private final String file;
  private final Pattern idPattern;

  AbstractCGroupDetector(IADLogger logger, String file, Pattern idPattern) {
    this.logger = logger;
    this.file = file;
    this.idPattern = idPattern;
  }

  String discoverContainerId() {
    try (BufferedReader reader = Files.newBufferedReader(Paths.get(file))) {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        Matcher m = idPattern.matcher(line);
        if (m.find()) {
          logger.info("Container id " + m.group(1) + " found in " + file);
          return m.group(1);
        }
      }
      logger.info("No container id in " + file);
    } catch (Exception e) {
      logger.info("Cannot read " + file + ": " + e);
    }
    return null;
  }
}
