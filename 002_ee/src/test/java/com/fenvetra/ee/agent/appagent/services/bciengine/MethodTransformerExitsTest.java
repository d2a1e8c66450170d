/*
 * Instruments Target with a rule that names only the class, loads the result, then calls the
 * constructor and a static long method. The recorded calls show the constructor's begin and end
 * with the new instance as target, and the static method's with a null target and its long
 * argument and result carried whole.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciTestSupport.Call;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciTestSupport.RecordingInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciTestSupport.Target;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The entry and exit code on a constructor (after its super call) and on a static method with a
 * two-slot return value.
 */
class MethodTransformerExitsTest
{
    @Test
    void constructorAndStaticLongMethodReachInterceptor() throws Exception
    {
        BCIEngineService engine = new BCIEngineService(BciTestSupport.instrumentation(), null, null);
        RecordingInterceptor interceptor = new RecordingInterceptor();
        // With method name, descriptor and method annotation all null, the rule reaches the
        // constructor as well as the static method.
        BciTestSupport.applier(engine, List.of(new TransformationRule(
                new ClassMethodFilter(ClassMethodFilter.ClassMatchType.NAME, Target.class.getName(), null, null, null),
                interceptor))).apply();
        BciTestSupport.Loader loader = new BciTestSupport.Loader();
        // The class name argument is null here; the test still expects the returned bytes to be
        // instrumented.
        Class<?> instrumented = loader.define(Target.class.getName(), engine.getClassFileTransformer()
                .transform(loader, null, null, null, BciTestSupport.bytesOf(Target.class), null));

        // Creating the instance produces the first begin and end pair, both naming "<init>" with
        // no arguments.
        Object target = instrumented.getConstructor().newInstance();
        assertEquals(42L, instrumented.getMethod("twice", long.class).invoke(null, 21L));

        List<Call> calls = interceptor.calls;
        // A static method has no receiver, so its target is null; 21L in and 42L out show the long
        // argument and return value arrive intact.
        assertEquals(List.of(new Call("begin", target, "<init>", List.of(), null, null, calls.get(0).transformationId()),
                new Call("end:state", target, "<init>", List.of(), null, null, calls.get(0).transformationId()),
                new Call("begin", null, "twice", List.of(21L), null, null, calls.get(2).transformationId()),
                new Call("end:state", null, "twice", List.of(21L), 42L, null, calls.get(2).transformationId())), calls);
    }
}
