package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * The kind of entry a business transaction starts at.
 */
public enum BusinessTransactionType
{
    SERVLET,
    HTTP
}
