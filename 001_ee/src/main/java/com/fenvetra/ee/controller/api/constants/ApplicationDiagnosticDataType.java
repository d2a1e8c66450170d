package com.fenvetra.ee.controller.api.constants;

/**
 * The kinds of application diagnostic data (ADD) the agent registers with the controller.
 */
public enum ApplicationDiagnosticDataType {
    ASYNC_EXIT_CALL
}
