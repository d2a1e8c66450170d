package com.fenvetra.ee.agent.commonservices.eventgeneration;

/**
 * The agent's events, reached from its life cycle.
 */
public class AgentEventHandler
{
    private final IEventGenerationService eventService = new EventGenerationService();

    public IEventGenerationService getEventService() {
        return eventService;
    }
}
