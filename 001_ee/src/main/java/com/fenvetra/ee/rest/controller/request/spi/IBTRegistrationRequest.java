package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.Collection;
import java.util.Map;

/**
 * The ADD registration exchange with the controller: built as the request, then read from the
 * controller's reply.
 */
public interface IBTRegistrationRequest
{
    void setComponentNodeId(String nodeId);

    void registerApplicationDiagnosticData(Collection<ApplicationDiagnosticData> adds);

    IHttpExecutionResponse sendRequest();

    boolean isContextualLoggingEnabled();

    boolean isStatusSuccess();

    String getStatusMessage();

    /**
     * @return per type, key to id: 0 or more registered, negative refused (-3: the controller's
     *         limit), null failed
     */
    Map<ApplicationDiagnosticDataType, Map<String, Long>> getRegisteredApplicationDiagnosticDataMap();

    /**
     * @return the properties sent, or those received
     */
    String toStringPayload();
}
