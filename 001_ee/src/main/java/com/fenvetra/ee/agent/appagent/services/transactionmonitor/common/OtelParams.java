package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What an OpenTelemetry-instrumented entry carries for the agent; no entry here has any, so the
 * acceptors are given null.
 */
public class OtelParams
{
}
