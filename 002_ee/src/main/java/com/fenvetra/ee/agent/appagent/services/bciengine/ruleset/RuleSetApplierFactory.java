package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used to abstract the instantiation of a RuleSetApplier using Dagger-based dependency injection.
 */
@Singleton
public class RuleSetApplierFactory {

    /**
     * A no-argument injectable constructor lets Dagger create the factory without any bindings.
     */
    @Inject
    public RuleSetApplierFactory() {}

    /**
     * Creates a RuleSetApplier with its three dependencies.
     *
     * @param logger The logger to use for this rule set applier.
     * @param bciEngineService The BCI engine service the rule set is applied to.
     * @param ruleSet The rule set to apply
     * @return a new RuleSetApplier
     */
    public RuleSetApplier create(IADLogger logger, IBCIEngineService bciEngineService, RuleSet ruleSet) {
        // Every call returns a new applier. No appliers are cached or shared.
        return new RuleSetApplier(logger, bciEngineService, ruleSet);
    }

}
