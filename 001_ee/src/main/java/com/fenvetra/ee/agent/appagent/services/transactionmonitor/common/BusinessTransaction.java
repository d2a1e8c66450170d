package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

/**
 * A business transaction (BT): every request of one name is the same BT, with one id.
 */
public class BusinessTransaction
{
    private final long id;
    private final String name;
    private final BusinessTransactionType type;

    public BusinessTransaction(long id, String name, BusinessTransactionType type)
    {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public BusinessTransactionType getType()
    {
        return type;
    }
}
