package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers which classes each rule has instrumented, so that removing a rule retransforms them.
 */
public class InstrumentationTracker
{
    private static final Map<AClassTransformationRule, Set<String>> classesByRule =
            new ConcurrentHashMap<AClassTransformationRule, Set<String>>();

    /**
     * @param className the dotted class name
     */
    public static void trackInstrumentationForClass(String className, AClassTransformationRule rule)
    {
        classesByRule.computeIfAbsent(rule, r -> ConcurrentHashMap.newKeySet()).add(className);
    }

    /**
     * @return the dotted names of the classes the rule has instrumented
     */
    public static Set<String> getInstrumentedClasses(AClassTransformationRule rule)
    {
        return classesByRule.getOrDefault(rule, Collections.<String>emptySet());
    }
}
