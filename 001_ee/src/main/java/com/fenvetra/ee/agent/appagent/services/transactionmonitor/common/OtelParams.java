package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What an OpenTelemetry-instrumented entry carries for the agent.
 */
public class OtelParams
{
    private final String correlationHeader;

    /**
     * @param correlationHeader the agent's correlation header carried in the OpenTelemetry context,
     *                          or null
     */
    public OtelParams(String correlationHeader)
    {
        this.correlationHeader = correlationHeader;
    }

    public String getCorrelationHeader()
    {
        return correlationHeader;
    }
}
