package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Thrown when a class's lock is not obtained in time to decide on its retransformation.
 */
public class TimeoutWaitingForLockException extends Exception
{
}
