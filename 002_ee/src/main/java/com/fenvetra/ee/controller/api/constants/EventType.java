package com.fenvetra.ee.controller.api.constants;

/**
 * The kinds of event the agent raises.
 */
public enum EventType {
    AGENT_ADD_BLACKLIST_REG_LIMIT_REACHED
}
