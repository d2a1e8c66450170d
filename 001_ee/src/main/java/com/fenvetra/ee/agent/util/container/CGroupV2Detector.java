package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.regex.Pattern;

/**
 * For cgroup v2 with a private cgroup namespace, where /proc/self/cgroup is only "0::/": takes the
 * id from the runtime's bind mount of /etc/hostname, /etc/hosts or /etc/resolv.conf in
 * /proc/self/mountinfo, whose source lies under .../containers/ID/. A pod sandbox's files
 * (.../sandboxes/ID/) do not match, as that id is not the application's container.
 */
class CGroupV2Detector extends AbstractCGroupDetector {

  static final Pattern ID = Pattern.compile("/containers/([0-9a-f]{64})/\\S* /etc/(hostname|hosts|resolv\\.conf) ");

  CGroupV2Detector(IADLogger logger) {
    super(logger, "/proc/self/mountinfo", ID);
  }
}
