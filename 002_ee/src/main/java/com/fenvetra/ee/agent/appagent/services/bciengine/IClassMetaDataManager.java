package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Keeps the metadata of loaded classes. This engine has none: it transforms every class synchronously at load.
 */
public interface IClassMetaDataManager
{
}
