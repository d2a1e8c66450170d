/*
 * Holds the switch for reading W3C trace context headers on entries and propagating them on exits,
 * set from the node property enable-trace-context-propagation through the annotated setter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;

/**
 * Whether W3C trace context headers are read on entries and propagated on exits.
 */
@NodePropertyListener(id = "TraceContextConfiguration")
public class TraceContextConfiguration
{
    /**
     * Volatile, so a value set on one thread is seen by the request threads that read it; it
     * starts true, like the property's default.
     */
    private volatile boolean propagationEnabled = true;

    public boolean isPropagationEnabled()
    {
        return propagationEnabled;
    }

    @NodeProperty(key = "enable-trace-context-propagation", defaultValue = "true",
            description = "sets whether W3C trace context headers are read and propagated")
    public void setPropagationEnabled(boolean propagationEnabled)
    {
        this.propagationEnabled = propagationEnabled;
    }
}
