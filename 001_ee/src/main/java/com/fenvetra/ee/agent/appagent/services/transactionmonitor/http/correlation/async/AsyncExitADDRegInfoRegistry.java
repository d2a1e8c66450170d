/*
 * Builds, once per registry, the registration info of the ADD of type ASYNC_EXIT_CALL for the Java
 * 11 HttpClient async exit, and returns that same object on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

/**
 * The ADD each async exit kind registers.
 */
public class AsyncExitADDRegInfoRegistry
{
    /**
     * Because one instance is reused, every lookup sees the same ADD key.
     */
    private final ADDRegistrationInfo java11AsyncClientADDRegInfo = new ADDRegistrationInfo(new ApplicationDiagnosticData(
            ApplicationDiagnosticDataType.ASYNC_EXIT_CALL, "JAVA11_ASYNC_HTTP_CLIENT", "Java 11 HttpClient async exit"));

    public ADDRegistrationInfo getJava11AsyncClientADDRegInfo() {
        return java11AsyncClientADDRegInfo;
    }
}
