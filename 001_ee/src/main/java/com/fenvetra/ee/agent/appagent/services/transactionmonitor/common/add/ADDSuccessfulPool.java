package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The ADDs the retry tasks registered, shared by every task and drained by ADDRegistrationChannel.
 */
public class ADDSuccessfulPool extends ConcurrentLinkedQueue<ApplicationDiagnosticData>
{
}
