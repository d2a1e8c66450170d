package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Gives up the instrumentation of classes that cannot be transformed. This engine has none: it transforms every class synchronously at load.
 */
public interface IAbandonedClassBCIManager
{
}
