package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.reflect.Method;

/**
 * A call of a JAX-RS resource method: its resource class and method, its HTTP method (from its
 * annotation) and, when the method takes a UriInfo, the request's path. One instance per BT context
 * is filled anew for each call.
 */
public class JaxRsBasicPayload extends AMatchPointPayload
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jaxrs.JaxRsBasicPayload");

    private String methodName;
    private String httpMethod;
    private String uri;

    public JaxRsBasicPayload init(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId)
    {
        this.invokedObject = invokedObject;
        this.className = className;
        this.methodName = methodName;
        Class[] paramType = JaxRsUtil.getMethodParamType(invokedObject, transformationId, logger);
        Object method = JaxRsUtil.getMethodFromClass(invokedObject, methodName, paramType, logger);
        String annotation = method == null ? null
                : JaxRsUtil.checkAnnotationForJaxRsMethodWithDeepSearch((Method) method, JaxRsAnnotationEntryInterceptor.annotations, logger);
        httpMethod = annotation == null ? null : JaxRsUtil.getMethodValue(annotation);
        uri = JaxRsUtil.fetchUriFromMethodParams(paramType, paramValues, logger);
        return this;
    }

    /**
     * @return the HTTP method and the request path, or the resource class and method when the path
     *         is not known: "GET /api/items", "GET ItemsResource.list"
     */
    public String getTransactionName()
    {
        String resourceClass = getInvokedObjectClassName();
        String target = uri != null ? uri : resourceClass.substring(resourceClass.lastIndexOf('.') + 1) + "." + methodName;
        return httpMethod == null ? target : httpMethod + " " + target;
    }
}
