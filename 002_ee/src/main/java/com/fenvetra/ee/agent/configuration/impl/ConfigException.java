package com.fenvetra.ee.agent.configuration.impl;

/**
 * The agent's configuration could not be set up.
 */
public class ConfigException extends Exception
{
}
