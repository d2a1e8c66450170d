package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * The kind of an exit call (a call out of the application).
 */
public enum TransactionExitPointType
{
    HTTP
}
