/*
 * Static helpers that recover a JAX-RS resource method's parameter types from the bytecode
 * descriptor recorded for a transformation, then locate particular parameters (HttpHeaders,
 * UriInfo, a Suspended AsyncResponse) by type and read them reflectively. The usual path is
 * getMethodParamType, which gets the descriptor from the lifecycle injector's transformation rule
 * engine and passes it to extractParamTypes, which parses it with ASM and loads each class through
 * the invoked object's class loader. The scanners return an index or a value; reflection errors
 * are logged at debug level and turned into null or -1.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

public class JaxRsUtil
{
    public static String getMethodDesc(int transformationId)
    {
        // Assumes the rule engine holds a TransformationInfo for this id.
        TransformationInfo transformationInfo = LifeCycleManager.getInjector().getBCIEngineService().getTransformationRuleEngine()
                .getTransformationInfo(transformationId);
        MethodInfo methodInfo = transformationInfo.getMethodInfo();
        return methodInfo.getDesc();
    }

    public static Class[] extractParamTypes(Object invokeObj, String desc, IADLogger logger)
    {

        // For descriptor "(Ljakarta/ws/rs/core/HttpHeaders;Ljava/lang/String;)V" this yields class
        // names "jakarta.ws.rs.core.HttpHeaders" and "java.lang.String".
        Type[] argumentType = Type.getArgumentTypes(desc);
        String[] classNameArr = new String[argumentType.length];
        int index = 0;
        for (Type type : argumentType)
        {
            classNameArr[index] = type.getClassName();
            index++;
        }
        Class[] result = new Class[classNameArr.length];
        index = 0;
        for (String className : classNameArr)
        {
            try
            {
                // Loaded through the invoked object's class loader, so application classes resolve
                // as the resource class sees them.
                result[index] = ReflectionUtility.classForName(className, false, invokeObj.getClass().getClassLoader());
                index++;
            }
            catch (ClassNotFoundException e)
            {
                logger.debugParams("Failed to find class obj:", e);
                // Stops at the first class that cannot be found and returns only the types
                // resolved before it. Example: three parameters with the second missing gives an
                // array of length 1, whose positions still line up with paramValues.
                return Arrays.copyOf(result, index);
            }
        }
        return result;
    }

    /**
     * Returns a java.lang.reflect.Method typed as Object, or null on reflection failure; callers
     * cast it.
     */
    public static Object getMethodFromClass(Object invokedObject, String methodName, Class[] paramType, IADLogger logger)
    {
        try
        {
            return ReflectionUtility.getMethodFromClass(invokedObject.getClass(), methodName, paramType);
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.debugParams("Could not get method from class: ", e);
            }
        }
        return null;
    }

    /**
     * return the jax rs annotation mentioned. checking for method with deep search
     * @param method
     * @param annotationSet
     * @param logger
     * @return returns null if not applied
     */
    public static String checkAnnotationForJaxRsMethodWithDeepSearch(final Method method, final HashSet<String> annotationSet, final IADLogger logger)
    {
        try
        {
            return ReflectionUtility.getAppliedAnnotationForJaxRsMethodWithDeepSearch(method, annotationSet);
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.debugParams("Error in searching for Annotation for method: ", e);
            }
        }
        return null;
    }

    public static Class[] getMethodParamType(Object invokedObj, int transformationId, IADLogger logger)
    {
        String methodDesc = getMethodDesc(transformationId);
        return extractParamTypes(invokedObj, methodDesc, logger);
    }

    /**
     * "jakarta.ws.rs.GET" gives "GET"; with no dot, lastIndexOf returns -1 and the whole string
     * comes back.
     */
    public static String getMethodValue(String methodAnnotation)
    {
        return methodAnnotation.substring(methodAnnotation.lastIndexOf(".") + 1);
    }

    /**
     * Uses only the first parameter whose class name contains "UriInfo" or that implements the
     * UriInfo interface, and returns the path of its absolute URI. The result is null when no such
     * parameter exists, its value is null, or reflection fails.
     */
    public static String fetchUriFromMethodParams(Class[] paramType, Object[] paramValues, IADLogger logger)
    {
        String uri = null;
        boolean isUriInfoAvailable = false;
        int index = 0;
        for (Class clazz : paramType)
        {
            if (clazz.getName().contains("UriInfo") || ReflectionUtility.declaresInterfaceRecursively(clazz, "jakarta.ws.rs.core.UriInfo"))
            {
                isUriInfoAvailable = true;

                // getting uri info
                try
                {
                    Object uriInfo = paramValues[index];
                    if (uriInfo != null)
                    {
                        Object absolutePath = ReflectionUtility.invokeMethod(uriInfo, "getAbsolutePath");
                        uri = ReflectionUtility.invokeMethod(absolutePath, "getPath").toString();
                    }
                }
                catch (ReflectionException e)
                {
                    if (!e.isCached())
                    {
                        logger.debugParams("Unable to fetch uri info from the parameters", e);
                    }
                }
                break;
            }
            index++;
        }
        if (!isUriInfoAvailable)
        {
            logger.debugParams("No Rest Uri Found, inject uri info in method params");
            //TODO: inject uriInfo in method params
            return uri;
        }
        return uri;
    }

    /**
     * Returns the index of the first parameter whose class name contains "HttpHeaders" or that
     * implements the HttpHeaders interface, otherwise -1.
     */
    public static int checkHttpHeadersInParams(Class[] paramType, IADLogger logger)
    {
        int httpHeaderIndex = -1;
        // check for rest header param
        int index = 0;
        for (Class clazz : paramType)
        {
            if (clazz.getName().contains("HttpHeaders") || ReflectionUtility.declaresInterfaceRecursively(clazz, "jakarta.ws.rs.core.HttpHeaders"))
            {
                httpHeaderIndex = index;
                break;
            }
            index++;
        }
        if (httpHeaderIndex == -1)
        {
            logger.debugParams("HttpHeaders not injected in method params, no correlation");
            //TODO: inject httpheader in method params
            return httpHeaderIndex;
        }
        return httpHeaderIndex;
    }

    /**
     * Only parameters whose type name is exactly AsyncResponse are checked, and a match also needs
     * an annotation whose toString contains "Suspended". If the Method cannot be found, the search
     * stops and null is returned.
     */
    public static Object getAsyncPayloadInMethodParams(Object invokedObject, String methodName, Class[] paramType, Object[] paramValues, IADLogger logger)
    {
        int payloadIndex = -1;
        int index = 0;
        for (Class clazz : paramType)
        {
            if ("jakarta.ws.rs.container.AsyncResponse".equals(clazz.getName()))
            {
                Object method = getMethodFromClass(invokedObject, methodName, paramType, logger);
                if (method == null)
                {
                    break;
                }
                // getParameterAnnotations is indexed by parameter position, the same position used
                // in paramType and paramValues.
                Annotation[] annotations = ((Method) method).getParameterAnnotations()[index];
                for (Annotation annotation : annotations)
                {
                    if (annotation.toString().contains("Suspended"))
                    {
                        payloadIndex = index;
                        break;
                    }
                }
                if (payloadIndex != -1)
                {
                    break;
                }
            }
            index++;
        }
        if(payloadIndex == -1){
            logger.debugParams("Async Response object is not in param Values");
            return null;
        }
        // Returns the argument value itself, which is null if the caller passed null in that
        // position.
        return paramValues[payloadIndex];
    }
}
