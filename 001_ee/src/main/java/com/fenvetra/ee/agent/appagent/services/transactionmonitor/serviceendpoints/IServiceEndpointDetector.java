package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

/**
 * Detects the service endpoints of an entry point.
 */
public interface IServiceEndpointDetector
{
}
