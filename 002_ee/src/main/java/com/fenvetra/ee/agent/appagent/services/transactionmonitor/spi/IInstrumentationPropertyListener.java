package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

import java.util.Set;

/**
 * Told which classes are registered under an instrumentation property.
 */
public interface IInstrumentationPropertyListener
{
    void instrumentationPropertyChanged(String propertyName, Set<String> classNames);
}
