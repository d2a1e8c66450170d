package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * One hop of an async exit's caller chain: the calling BT and the registered ADD id of the exit it
 * called through, written "BTID:ADDID" in the correlation header.
 */
public class ComponentLink
{
    private final String caller;
    private final long addId;

    public ComponentLink(String caller, long addId)
    {
        this.caller = caller;
        this.addId = addId;
    }

    @Override
    public String toString()
    {
        return caller + ":" + addId;
    }
}
