package com.fenvetra.ee.agent.commonservices.eventgeneration;

/**
 * Raises the agent's events.
 */
public interface IEventGenerationService
{
    InternalEventGenerator getInternalEventGenerator();
}
