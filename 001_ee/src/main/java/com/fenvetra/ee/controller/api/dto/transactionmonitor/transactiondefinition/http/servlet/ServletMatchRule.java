package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

/**
 * A servlet rule of the transaction definitions; the agent passes it along with a deferred
 * identification.
 */
public class ServletMatchRule
{
}
