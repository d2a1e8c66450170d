/*
 * Creates one InternalEventGenerator with the service and returns it on every call, so all callers
 * share its last-event times.
 */
package com.fenvetra.ee.agent.commonservices.eventgeneration;

public class EventGenerationService implements IEventGenerationService
{
    private final InternalEventGenerator internalEventGenerator = new InternalEventGenerator();

    public InternalEventGenerator getInternalEventGenerator() {
        return internalEventGenerator;
    }
}
