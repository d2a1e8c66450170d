/*
 * Builds an engine over test instrumentation, installs one rule through the rule set applier, then
 * runs the engine's ClassFileTransformer over Target's class bytes and defines the result in a
 * fresh loader. Applying comes first: the transformer consults the rules in place when transform
 * is called. Reflection then drives the instrumented methods, and the recording interceptor's call
 * list is compared with the expected begin and end pairs.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciTestSupport.Call;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciTestSupport.RecordingInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciTestSupport.Target;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job: a rule applied through RuleSetApplierFactory instruments a class; its methods then run the
 * interceptor at begin and end and still return or throw what they did.
 */
class InstrumentClassTest
{
    @Test
    void ruleAppliedThroughRuleSetRunsInterceptorAroundMethods() throws Exception
    {
        BCIEngineService engine = new BCIEngineService(BciTestSupport.instrumentation(), null, null);
        RecordingInterceptor interceptor = new RecordingInterceptor();
        // The rule matches Target by name and narrows to methods carrying the Traced annotation.
        BciTestSupport.applier(engine, List.of(new TransformationRule(new ClassMethodFilter(ClassMethodFilter.ClassMatchType.NAME,
                Target.class.getName(), null, null, BciTestSupport.Traced.class.getName()), interceptor))).apply();

        BciTestSupport.Loader loader = new BciTestSupport.Loader();
        // The class name is passed in internal slash form, and a null classBeingRedefined marks a
        // first definition rather than a retransformation.
        byte[] transformed = engine.getClassFileTransformer().transform(loader, Target.class.getName().replace('.', '/'),
                null, null, BciTestSupport.bytesOf(Target.class), null);
        // A separate loader lets the instrumented copy coexist with the test's own uninstrumented
        // Target.
        Class<?> instrumented = loader.define(Target.class.getName(), transformed);
        Object target = instrumented.getConstructor().newInstance();

        assertEquals(5, instrumented.getMethod("add", int.class, int.class).invoke(target, 2, 3));
        Method fail = instrumented.getMethod("fail", String.class);
        // Reflection wraps the method's exception in InvocationTargetException, so getCause yields
        // the original "boom" exception.
        Throwable thrown = assertThrows(InvocationTargetException.class, () -> fail.invoke(target, "boom")).getCause();
        assertEquals("boom", thrown.getMessage());

        List<Call> calls = interceptor.calls;
        // Each call gives a begin followed by an "end:state"; the end carries the return value (5
        // for add(2, 3)) or the thrown exception, and both share the id the engine assigned, read
        // back from the begin entries at index 0 and 2.
        assertEquals(List.of(new Call("begin", target, "add", List.of(2, 3), null, null, calls.get(0).transformationId()),
                new Call("end:state", target, "add", List.of(2, 3), 5, null, calls.get(0).transformationId()),
                new Call("begin", target, "fail", List.of("boom"), null, null, calls.get(2).transformationId()),
                new Call("end:state", target, "fail", List.of("boom"), null, thrown, calls.get(2).transformationId())), calls);
        // The id maps back to the instrumented method: "(II)I" is the descriptor of int add(int,
        // int).
        assertEquals("(II)I", engine.getTransformationRuleEngine().getTransformationInfo(calls.get(0).transformationId())
                .getMethodInfo().getDesc());
    }
}
