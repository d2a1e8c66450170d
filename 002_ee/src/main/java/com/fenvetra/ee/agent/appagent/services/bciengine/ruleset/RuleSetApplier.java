/*
 * Feeds the rules a RuleSet currently returns into one BCIRuleApplier, which compares them with
 * the set applied last time. The first call applies them all, and later calls apply only the
 * differences. An empty collection removes every rule applied before. Retransformation is never
 * forced here.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Applies a RuleSet to the BCI engine; applying it again applies only what changed.
 */
public class RuleSetApplier
{
    private final IADLogger logger;
    private final RuleSet ruleSet;
    private final BCIRuleApplier ruleApplier;

    RuleSetApplier(IADLogger logger, IBCIEngineService bciEngineService, RuleSet ruleSet)
    {
        this.logger = logger;
        this.ruleSet = ruleSet;
        this.ruleApplier = new BCIRuleApplier(logger, bciEngineService, false);
    }

    /**
     * @return false when the loaded classes could not be retransformed (logged)
     */
    public synchronized boolean apply()
    {
        // apply is synchronized so that two callers cannot interleave their start, add and finish
        // steps on the shared applier and its half-built set.
        ruleApplier.startApplyingNewSet();
        for (AClassTransformationRule rule : ruleSet.getRules())
        {
            ruleApplier.applyInterceptor(rule);
        }
        try
        {
            ruleApplier.finishApplyingNewSet();
            return true;
        }
        catch (UnableToRetransformException e)
        {
            e.sendError(logger, "RuleSetApplier.apply()");
            return false;
        }
    }
}
