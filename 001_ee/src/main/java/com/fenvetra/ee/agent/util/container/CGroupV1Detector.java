package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.regex.Pattern;

/**
 * Takes the id from a cgroup path in /proc/self/cgroup: a 64-hex segment such as /docker/ID,
 * /kubepods/QOS/podUID/ID, or a systemd scope such as docker-ID.scope, cri-containerd-ID.scope
 * and crio-ID.scope. On cgroup v2 this is the 0:: line, which shows the path only when the
 * process has no cgroup namespace of its own.
 */
class CGroupV1Detector extends AbstractCGroupDetector {

  static final Pattern ID = Pattern.compile("[/-]([0-9a-f]{64})(\\.scope)?(/|$)");

  CGroupV1Detector(IADLogger logger) {
    super(logger, "/proc/self/cgroup", ID);
  }
}
