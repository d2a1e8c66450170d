/*
 * Runs one class through the engine's transformer with an identification rule for implementers of
 * Runnable and checks both effects. The dynamic rules manager tells the listener registered for
 * the rule's property, and the property is written to bcirules.xml under the node's conf
 * directory.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.AgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassIdentificationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job: an identification rule matching a transformed class registers it in the dynamic rules,
 * tells the property's listener and writes bcirules.xml.
 */
class ClassIdentificationTest
{
    public static class Job implements Runnable
    {
        public void run()
        {
        }
    }

    @TempDir
    Path runtimeDir;

    @Test
    void aMatchedClassIsRegisteredAndWrittenToTheRulesFile() throws Exception
    {
        // The node directory is created first, matching node.name below, so the rules file has a
        // place to be written.
        Files.createDirectories(runtimeDir.resolve("conf/node-ids"));
        DynamicRulesManager rules = new DynamicRulesManager(new AgentInstallManager(
                AgentProperties.create("agent.runtime.dir=" + runtimeDir + ",node.name=node-ids")));
        Map<String, Set<String>> told = new HashMap<String, Set<String>>();
        // The listener records each property name with its set of class names.
        rules.addListener("runnables", told::put);
        BCIEngineService engine = new BCIEngineService(BciTestSupport.instrumentation(), rules, null);
        BciTestSupport.applier(engine, List.of(new ClassIdentificationRule(new ClassMethodFilter(
                ClassMethodFilter.ClassMatchType.SUPERCLASS_OR_INTERFACE, Runnable.class.getName(), null, null, null),
                "runnables"))).apply();

        engine.getClassFileTransformer().transform(new BciTestSupport.Loader(), Job.class.getName().replace('.', '/'),
                null, null, BciTestSupport.bytesOf(Job.class), null);

        // Exactly one entry is expected: the binary name of the nested Job, which contains a $.
        assertEquals(Map.of("runnables", Set.of(Job.class.getName())), told);
        String written = Files.readString(runtimeDir.resolve("conf/node-ids/bcirules.xml"));
        // The value is checked as a name-and-value attribute pair, the same form that
        // getPropertiesForElementAsMap reads.
        assertTrue(written.contains("name=\"runnables\" value=\"" + Job.class.getName() + "\""), written);
    }
}
