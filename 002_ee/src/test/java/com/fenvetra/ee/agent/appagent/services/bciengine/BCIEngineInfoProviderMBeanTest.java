/*
 * Drives a started BCIEngineService through its MBean on the platform MBean server. The test
 * applies a rule on Target.add, switches on detail collection, a class write directory and tracing
 * over JMX, runs one transform, then checks the reported counts and names. It then removes tracing
 * and disables the transformer, after which a transform returns null and the class count stays at
 * one.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciTestSupport.RecordingInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciTestSupport.Target;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job: the BCI info MBean over JMX shows and steers the engine.
 */
class BCIEngineInfoProviderMBeanTest
{
    @Test
    void mbeanReportsTransformationsAndSteersTheEngine(@TempDir Path writeDir) throws Exception
    {
        BCIEngineService engine = new BCIEngineService(BciTestSupport.instrumentation(), null, null);
        engine.start();
        BciTestSupport.applier(engine, List.of(new TransformationRule(new ClassMethodFilter(ClassMethodFilter.ClassMatchType.NAME,
                Target.class.getName(), "add", null, null), new RecordingInterceptor()))).apply();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The MBean is looked up under this name, which the test expects start to have registered.
        ObjectName name = new ObjectName("com.fenvetra:type=BCIEngineInfoProvider");
        // Traced names are compared in internal form, with slashes in place of dots.
        String internalName = Target.class.getName().replace('.', '/');

        server.setAttribute(name, new Attribute("DetailCollection", true));
        server.setAttribute(name, new Attribute("BCIWriteClassDirectory", writeDir.toString()));
        server.invoke(name, "traceFor", new Object[] { Target.class.getName() }, new String[] { "java.lang.String" });
        assertEquals(internalName, server.getAttribute(name, "BCITraceClasses"));
        assertNotNull(transform(engine));

        assertEquals(1, server.getAttribute(name, "NumberOfTransformedClasses"));
        assertEquals(1, server.getAttribute(name, "NumberOfTransformedMethods"));
        assertEquals(Target.class.getName(), server.getAttribute(name, "TransformedClassNames"));
        assertEquals("add,(II)I modified by: RecordingInterceptor", server.invoke(name, "getTransformedMethodsForClass",
                new Object[] { Target.class.getName() }, new String[] { "java.lang.String" }));
        // The transformed bytes are expected under the write directory, at the class's internal
        // path plus .class.
        assertTrue(Files.isRegularFile(writeDir.resolve(internalName + ".class")));

        server.invoke(name, "removeTraceFor", new Object[] { Target.class.getName() }, new String[] { "java.lang.String" });
        assertEquals("", server.getAttribute(name, "BCITraceClasses"));
        server.setAttribute(name, new Attribute("TransformerDisabled", true));
        assertTrue(engine.getTransformationRuleEngine().isTransformerDisabled());
        // A ClassFileTransformer returns null for no change, so null here means the disabled
        // transformer left Target alone, and the count below still reads 1.
        assertNull(transform(engine));
        assertEquals(1, server.getAttribute(name, "NumberOfTransformedClasses"));
    }

    private static byte[] transform(BCIEngineService engine) throws Exception
    {
        // Uses a new Loader on each call, the class name in internal form, and no redefined class
        // or protection domain.
        return engine.getClassFileTransformer().transform(new BciTestSupport.Loader(),
                Target.class.getName().replace('.', '/'), null, null, BciTestSupport.bytesOf(Target.class), null);
    }
}
