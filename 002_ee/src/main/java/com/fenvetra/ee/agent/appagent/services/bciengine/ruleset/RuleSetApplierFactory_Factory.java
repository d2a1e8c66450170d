/*
 * Supplies RuleSetApplierFactory to Dagger through a single enum constant, and each get() builds a
 * new factory instance.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import dagger.internal.Factory;

public enum  RuleSetApplierFactory_Factory implements Factory<RuleSetApplierFactory> {
    INSTANCE;

    @Override
    public RuleSetApplierFactory get() {
        return new RuleSetApplierFactory();
    }

    public static Factory<RuleSetApplierFactory> create() {
        return INSTANCE;
    }
}
