package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What an entry point's acceptor matches and names a BT from.
 */
public interface IMatchPointPayload
{
}
