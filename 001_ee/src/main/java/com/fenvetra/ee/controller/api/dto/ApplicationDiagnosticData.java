package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

/**
 * Application diagnostic data (ADD): a kind of data the agent reports, registered with the
 * controller under its key, which answers with an id.
 */
public class ApplicationDiagnosticData
{
    private final ApplicationDiagnosticDataType type;
    private final String key;
    private final String name;

    public ApplicationDiagnosticData(ApplicationDiagnosticDataType type, String key, String name) {
        this.type = type;
        this.key = key;
        this.name = name;
    }

    public ApplicationDiagnosticDataType getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return type + ":" + key + "(" + name + ")";
    }
}
