package com.fenvetra.ee.agent.util.transactionmonitor;

/**
 * The begin states of entry interceptors.
 */
public class InterceptorStateUtils
{
    /**
     * The correlation an entry sets up lives in its thread's BT context, which is cleared when the
     * BT ends (or handed on with the BT to an async payload), so the state needs no mark of it.
     *
     * @return beginState
     */
    public static Object mergeStatus(Object beginState, boolean ownsCrc)
    {
        return beginState;
    }
}
