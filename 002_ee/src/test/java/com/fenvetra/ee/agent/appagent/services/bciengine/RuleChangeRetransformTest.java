/*
 * Defines Target in a test loader before the engine exists, so it counts as already loaded, then
 * applies a rule list three times: with one rule, with an equal rebuilt rule, and empty. The fake
 * instrumentation records each retransformed class, and the engine's ClassFileTransformer is asked
 * directly whether it still changes Target's bytes after each change.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciTestSupport.RecordingInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciTestSupport.Target;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Applying a rule set again retransforms only for the rules that changed: the loaded classes an
 * added rule matches, and the classes a removed rule instrumented.
 */
class RuleChangeRetransformTest
{
    @Test
    void reapplyingRetransformsOnlyForChangedRules() throws Exception
    {
        byte[] original = BciTestSupport.bytesOf(Target.class);
        BciTestSupport.Loader loader = new BciTestSupport.Loader();
        Class<?> loaded = loader.define(Target.class.getName(), original);
        List<Class<?>> retransformed = new ArrayList<Class<?>>();
        // The instrumentation reports loaded and Loader.class as the loaded classes, and appends
        // every class it is asked to retransform to the retransformed list.
        BCIEngineService engine = new BCIEngineService(
                BciTestSupport.instrumentation(List.of(loaded, BciTestSupport.Loader.class), retransformed), null, null);
        RecordingInterceptor interceptor = new RecordingInterceptor();

        List<TransformationRule> rules = new ArrayList<TransformationRule>(List.of(rule(interceptor)));
        RuleSetApplier applier = BciTestSupport.applier(engine, rules);
        applier.apply();
        // Only loaded matches the rule's class name, so Loader.class is not retransformed.
        assertEquals(List.of(loaded), retransformed);
        // Passing loaded as classBeingRedefined mimics a retransformation; non-null bytes mean the
        // rule still applies.
        assertNotNull(engine.getClassFileTransformer().transform(loader, null, loaded, null, original, null));

        // An equal rule built again is no change.
        rules.set(0, rule(interceptor));
        applier.apply();
        // Still one entry: reapplying an equal rule retransforms nothing.
        assertEquals(1, retransformed.size());

        rules.clear();
        applier.apply();
        // Removing the rule retransforms loaded a second time, so it appears twice.
        assertEquals(List.of(loaded, loaded), retransformed);
        // A null result under the ClassFileTransformer contract means the bytes are left
        // unchanged.
        assertNull(engine.getClassFileTransformer().transform(loader, null, loaded, null, original, null));
    }

    /**
     * Builds a fresh rule on each call, so unchanged reapplication depends on rules comparing
     * equal, not on identity.
     */
    private static TransformationRule rule(RecordingInterceptor interceptor)
    {
        return new TransformationRule(new MatchClassNameFilter(Target.class.getName(),
                new MethodInfo("add", "int", new String[] { "int", "int" })), interceptor);
    }
}
