package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

/**
 * The ADD an exit kind registers to get the id it puts in the correlation header.
 */
public class ADDRegistrationInfo
{
    private final ApplicationDiagnosticData add;

    public ADDRegistrationInfo(ApplicationDiagnosticData add) {
        this.add = add;
    }

    public ApplicationDiagnosticData getADD() {
        return add;
    }
}
