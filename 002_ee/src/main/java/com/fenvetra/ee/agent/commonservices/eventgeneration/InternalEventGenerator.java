package com.fenvetra.ee.agent.commonservices.eventgeneration;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Raises the events the agent itself detects, and remembers when each type was last raised so
 * callers can cap them.
 */
public class InternalEventGenerator
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.event.InternalEventGenerator");

    private final Map<EventType, Long> lastEventTimes = new ConcurrentHashMap<EventType, Long>();

    /**
     * @return true when no event of this type was raised in the last timeoutMs
     */
    public boolean lastEventTimedOut(EventType type, long timeoutMs) {
        Long last = lastEventTimes.get(type);
        return last == null || ClockUtils.getCurrentTime() - last >= timeoutMs;
    }

    public void throwCappedInternalEvent(EventType type, String message, Map<String, String> details) {
        lastEventTimes.put(type, ClockUtils.getCurrentTime());
        logger.warn("Internal event " + type + ": " + message + " " + details);
    }
}
