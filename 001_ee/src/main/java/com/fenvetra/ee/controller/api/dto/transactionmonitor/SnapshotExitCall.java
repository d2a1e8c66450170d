package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One exit call of a business transaction as it is reported: its type, backend and detail, and,
 * where its interceptor reports them, its response time and error.
 */
public class SnapshotExitCall
{
    private final TransactionExitPointType exitPointType;
    private final String backend;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private String detailString;
    private int timeTaken = -1;
    private String errorDetail;

    public SnapshotExitCall(TransactionExitPointType exitPointType, String backend)
    {
        this.exitPointType = exitPointType;
        this.backend = backend;
    }

    public void setDetailString(String detailString)
    {
        this.detailString = detailString;
    }

    public void setTimeTaken(int timeTaken)
    {
        this.timeTaken = timeTaken;
    }

    public void setErrorDetail(String errorDetail)
    {
        this.errorDetail = errorDetail;
    }

    public void addProperty(String key, String value)
    {
        properties.put(key, value);
    }

    /**
     * @return e.g. "HTTP http:api_8080 http://api:8080/orders?id=*** 12ms"
     */
    @Override
    public String toString()
    {
        return exitPointType + " " + backend + " " + detailString + (timeTaken < 0 ? "" : " " + timeTaken + "ms")
                + (errorDetail == null ? "" : " error=[" + errorDetail + "]") + (properties.isEmpty() ? "" : " " + properties);
    }
}
