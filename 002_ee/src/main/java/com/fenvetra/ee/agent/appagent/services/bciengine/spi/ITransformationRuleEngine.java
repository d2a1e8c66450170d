package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;

import java.util.Set;

/**
 * The rules the BCI engine applies, and what it made of them.
 */
public interface ITransformationRuleEngine
{
    void updateRules(Set<AClassTransformationRule> addedRules, Set<AClassTransformationRule> removedRules);

    /**
     * @return the interceptor, class and method of a transformation id the injected code passes
     */
    TransformationInfo getTransformationInfo(int transformationId);

    /**
     * @return whether a class (dotted or internal name) is never given interceptors
     */
    boolean isSystemExclude(String className);

    boolean isTransformerDisabled();

    void setTransformerDisabled(boolean disabled);
}
