package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;

import java.util.Collection;

/**
 * A service's rules, read each time they are applied.
 */
public interface RuleSet
{
    Collection<? extends AClassTransformationRule> getRules();
}
