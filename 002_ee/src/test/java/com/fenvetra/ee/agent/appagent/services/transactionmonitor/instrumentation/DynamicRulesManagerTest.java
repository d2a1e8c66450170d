/*
 * Writes a rules file under a temporary runtime directory before the manager starts, registers a
 * listener for one property, loads the rules, and checks that the listener receives the property's
 * values and that the manager reports a listed class as registered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation;

import com.fenvetra.ee.agent.appagent.kernel.AgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DynamicRulesManagerTest
{
    @TempDir
    Path runtimeDir;

    @Test
    void aRulesFilePresentAtStartIsLoadedAndItsListenerTold() throws Exception {
        // The path is runtime dir, conf, node name, then bcirules.xml; "node-rules" matches
        // node.name in the properties below.
        Path rules = runtimeDir.resolve("conf/node-rules/bcirules.xml");
        Files.createDirectories(rules.getParent());
        Files.writeString(rules, "<rules><instrumentation-properties>"
                + "<property name=\"servlet-classes\" value=\"a.B,c.D\"/></instrumentation-properties></rules>");
        // AgentProperties.create takes comma-separated key=value pairs.
        DynamicRulesManager manager = new DynamicRulesManager(new AgentInstallManager(
                AgentProperties.create("agent.runtime.dir=" + runtimeDir + ",node.name=node-rules")));
        Map<String, Set<String>> told = new HashMap<String, Set<String>>();
        // The listener is registered before loadRules, so it receives the values read at load.
        manager.addListener("servlet-classes", told::put);

        manager.loadRules();

        // The comma-separated value "a.B,c.D" arrives split into a set.
        assertEquals(Map.of("servlet-classes", Set.of("a.B", "c.D")), told);
        assertTrue(manager.isPropertyRegisteredForClass("servlet-classes", "c.D"));
    }
}
