/*
 * Keeps the rules last applied for one caller. Given a new set, it works out by set difference
 * which rules were added and which were removed. It hands both to the engine's rule engine, then
 * asks the engine to retransform the matching loaded classes. Calls must come in order:
 * startApplyingNewSet, then applyInterceptor for each rule, then finishApplyingNewSet. The set
 * built in between is shared state, so one sequence must finish before another starts.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Applies one caller's rules to the BCI engine as a set: each new set replaces the previous one,
 * and the loaded classes the added or removed rules match are retransformed.
 */
public class BCIRuleApplier
{
    private final IADLogger logger;
    private final IBCIEngineService bciEngineService;
    private final boolean forceRetransform;
    private Set<AClassTransformationRule> appliedRules = new LinkedHashSet<AClassTransformationRule>();
    /**
     * Null until startApplyingNewSet runs; applyInterceptor and finishApplyingNewSet both need it
     * set.
     */
    private Set<AClassTransformationRule> newRules;

    public BCIRuleApplier(IADLogger logger, IBCIEngineService bciEngineService, boolean forceRetransform)
    {
        this.logger = logger;
        this.bciEngineService = bciEngineService;
        this.forceRetransform = forceRetransform;
    }

    public void startApplyingNewSet()
    {
        newRules = new LinkedHashSet<AClassTransformationRule>();
    }

    public void applyInterceptor(AClassTransformationRule rule)
    {
        newRules.add(rule);
    }

    public void finishApplyingNewSet() throws UnableToRetransformException
    {
        // Example: applied {A, B} and new {B, C} give added {C} and removed {A}. Rules compare by
        // equals, so an equal rule built anew counts as unchanged.
        Set<AClassTransformationRule> added = new LinkedHashSet<AClassTransformationRule>(newRules);
        added.removeAll(appliedRules);
        Set<AClassTransformationRule> removed = new LinkedHashSet<AClassTransformationRule>(appliedRules);
        removed.removeAll(newRules);
        appliedRules = newRules;
        if (added.isEmpty() && removed.isEmpty())
        {
            return;
        }
        logger.info("Applying " + added.size() + " new and removing " + removed.size() + " old BCI rules");
        bciEngineService.getTransformationRuleEngine().updateRules(added, removed);
        bciEngineService.retransformClassesForRule(added, removed, forceRetransform);
    }
}
