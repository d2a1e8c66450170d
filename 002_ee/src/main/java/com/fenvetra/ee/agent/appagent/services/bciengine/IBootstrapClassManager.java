package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Wraps the jar of transformed bootstrap classes. This engine has none: it transforms every class synchronously at load.
 */
public interface IBootstrapClassManager
{
}
