package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Transforms classes in the background (async BCI). This engine has none: it transforms every class synchronously at load.
 */
public interface IDeferredClassBCIHandler
{
}
