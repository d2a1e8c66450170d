package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplierFactory_Factory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Helpers of the BCI engine tests: an Instrumentation stand-in, a loader for transformed bytes and
 * an interceptor that records its calls.
 */
class BciTestSupport
{
    /** Marks the Target methods the tests' rules pick by annotation. */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Traced
    {
    }

    /** The class the tests instrument. */
    public static class Target
    {
        @Traced
        public int add(int a, int b)
        {
            return a + b;
        }

        @Traced
        public String fail(String message)
        {
            throw new IllegalStateException(message);
        }

        public static long twice(long value)
        {
            return 2 * value;
        }
    }

    static Instrumentation instrumentation()
    {
        return instrumentation(List.of(), new ArrayList<Class<?>>());
    }

    /**
     * @param loadedClasses what the stand-in reports as loaded
     * @param retransformed receives the classes it is asked to retransform
     */
    static Instrumentation instrumentation(List<Class<?>> loadedClasses, List<Class<?>> retransformed)
    {
        // The proxy answers by method name. Loaded classes come from the given list, retransform
        // requests are added to the other list, and both support checks answer true.
        return (Instrumentation) Proxy.newProxyInstance(BciTestSupport.class.getClassLoader(),
                new Class<?>[] { Instrumentation.class }, (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "getAllLoadedClasses": return loadedClasses.toArray(new Class<?>[0]);
                        case "retransformClasses": retransformed.addAll(Arrays.asList((Class<?>[]) args[0])); return null;
                        case "isRetransformClassesSupported": case "isModifiableClass": return true;
                        // Any other method returns false if it returns boolean and null otherwise.
                        // A method with another primitive return type, such as getObjectSize,
                        // would throw NullPointerException because the proxy cannot unbox null.
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    /** An applier of the rules in the collection as it is at each apply(). */
    static RuleSetApplier applier(BCIEngineService engine, Collection<? extends AClassTransformationRule> rules)
    {
        // Builds the applier through the generated factory. The supplier returns the same
        // collection object each time, so tests that pass List.of get a fixed rule set.
        return RuleSetApplierFactory_Factory.create().get()
                .create(ADLoggerFactory.getLogger("com.fenvetra.bci.test"), engine, () -> rules);
    }

    static byte[] bytesOf(Class<?> clazz) throws Exception
    {
        // The resource path is absolute: the binary name with slashes, plus .class. A class
        // without such a resource leaves in null, and readAllBytes then throws
        // NullPointerException.
        try (InputStream in = clazz.getResourceAsStream("/" + clazz.getName().replace('.', '/') + ".class"))
        {
            return in.readAllBytes();
        }
    }

    /** A fresh loader that defines the classes it is given. */
    static class Loader extends ClassLoader
    {
        Loader()
        {
            // The test class loader is the parent, so classes defined here can resolve the test's
            // own types.
            super(BciTestSupport.class.getClassLoader());
        }

        Class<?> define(String name, byte[] bytes)
        {
            // A loader defines each name only once; defining the same name again throws
            // LinkageError, so each transform in the tests uses a new Loader.
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /** One begin or end call as the interceptor saw it. */
    record Call(String kind, Object invokedObject, String methodName, List<Object> params, Object returnValue,
            Throwable thrown, int transformationId)
    {
    }

    static class RecordingInterceptor extends AInterceptor
    {
        final List<Call> calls = new ArrayList<Call>();

        public int getInterceptorId()
        {
            return 0;
        }

        public String getName()
        {
            return "RecordingInterceptor";
        }

        public String getDescription()
        {
            return "entry.pojo.RecordingInterceptor";
        }

        @Override
        public boolean shouldPassParamsToOnMethodBegin()
        {
            return true;
        }

        @Override
        public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                int transformationId)
        {
            calls.add(new Call("begin", invokedObject, methodName, Arrays.asList(paramValues), null, null, transformationId));
            // The end record's kind is "end:" followed by the state the end call receives, so
            // end:state shows that this return value reached it.
            return "state";
        }

        @Override
        public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
        {
            // Arrays.asList wraps the array without copying, so later writes to paramValues show
            // in the record.
            calls.add(new Call("end:" + state, invokedObject, methodName, Arrays.asList(paramValues), returnValue,
                    thrownException, transformationId));
        }
    }
}
