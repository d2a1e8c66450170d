/*
 * Feeds two small classes' bytecode straight to MethodInvocationTrapTransformer with a trap rule
 * or an argument replacement rule, defines the result in a child loader, and calls the
 * instrumented methods by reflection. Before each test a fake transformer is registered with
 * AnonymousClassDefTransformerBoot, whose output marks the bytes, so the value reaching the method
 * tells whether the rewritten call went through the boot class. A null from that transformer must
 * leave the original bytes in place.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AnonymousClassDefTransformerBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAnonymousClassDefTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.ModifiedMethods;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodArgumentReplacementRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodInvocationTrapRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.security.ProtectionDomain;

class MethodInvocationTrapTransformerTest
{
    /** Makes the call the trap rule traps, and keeps the bytes it was given. */
    public static class AnonymousDefiner
    {
        /**
         * Each instrumented copy has its own static field, so the tests read it reflectively from
         * that copy, not from this class.
         */
        public static byte[] defined;

        public static Class<?> define(Class<?> host, byte[] bytes)
        {
            // This call site is what the trap rule rewrites; its descriptor matches the one given
            // to the rule's Context.
            return defineAnonymousClass0(host, bytes, null);
        }

        static Class<?> defineAnonymousClass0(Class<?> host, byte[] bytes, Object[] cpPatches)
        {
            defined = bytes;
            // Returning host lets the test see define's result pass through unchanged.
            return host;
        }
    }

    /** Has the method the argument-replacement rule rewrites. */
    public static class HiddenDefiner
    {
        /**
         * Returning its own argument makes the result show whatever the argument rule put in place
         * of the bytes.
         */
        public byte[] defineClass(ClassLoader loader, Class<?> lookup, String name, byte[] bytes, ProtectionDomain pd)
        {
            return bytes;
        }
    }

    /** Prefixes the bytes with the host class or class name; gives null for empty bytes. */
    @BeforeEach
    void registerTransformer()
    {
        AnonymousClassDefTransformerBoot.register(new IAnonymousClassDefTransformer()
        {
            public byte[] classDefTrap(Class<?> hostClass, byte[] bytes, Object[] cpPatches)
            {
                // For example, host String and bytes "abc" give "String:abc".
                return bytes.length == 0 ? null : (hostClass.getSimpleName() + ":" + new String(bytes)).getBytes();
            }

            public byte[] classDefTrap(ClassLoader classLoader, Class lookup, String className, byte[] bytes,
                    ProtectionDomain pd)
            {
                return bytes.length == 0 ? null : (className + ":" + new String(bytes)).getBytes();
            }
        });
    }

    @Test
    void trapRuleHandsTheTrappedCallsBytesToTheBootClass() throws Exception
    {
        // The filter selects define(Class, byte[]) returning Class in AnonymousDefiner.
        MethodInvocationTrapRule rule = new MethodInvocationTrapRule(new MatchClassNameFilter(
                AnonymousDefiner.class.getName(), new MethodInfo("define", "java.lang.Class", new String[] { "java.lang.Class", "byte[]" })));
        // Context names the invoked method and descriptor to trap, and the boot class and method
        // that receive the call's arguments.
        rule.setTransformationRuleContext(new MethodInvocationTrapRule.Context("defineAnonymousClass0",
                "(Ljava/lang/Class;[B[Ljava/lang/Object;)Ljava/lang/Class;", AnonymousClassDefTransformerBoot.class, "classDefTrap"));
        // Collects the name and descriptor of each method the transformer changes, checked at the
        // end.
        ModifiedMethods modifiedMethods = new ModifiedMethods();
        // An argument rule for the same class whose method it lacks leaves the trap rule's bytes.
        MethodArgumentReplacementRule argumentRule = new MethodArgumentReplacementRule(new MatchClassNameFilter(
                AnonymousDefiner.class.getName(), new MethodInfo("defineClass", "byte[]", new String[0])));
        // Both rules are applied in one pass over the class.
        Class<?> definer = transformAndLoad(AnonymousDefiner.class, modifiedMethods, rule, argumentRule);

        // define still returns what the trapped call returns, here the host String.class.
        assertSame(String.class, definer.getMethod("define", Class.class, byte[].class).invoke(null, String.class, "abc".getBytes()));
        // Tracing: "abc" goes to classDefTrap(String.class, "abc", null), which gives
        // "String:abc", and that is passed on to defineAnonymousClass0, which stores it.
        assertEquals("String:abc", new String((byte[]) definer.getDeclaredField("defined").get(null)));
        // The transformer gives null: the original bytes are defined.
        byte[] empty = new byte[0];
        definer.getMethod("define", Class.class, byte[].class).invoke(null, String.class, empty);
        assertSame(empty, definer.getDeclaredField("defined").get(null));
        // Only define is recorded; the argument rule, whose method is absent, adds no entry.
        assertArrayEquals(new String[][] { { "define", "(Ljava/lang/Class;[B)Ljava/lang/Class;" } },
                modifiedMethods.getModifiedMethodsAsArray());
    }

    @Test
    void argumentRuleReplacesTheBytesArgument() throws Exception
    {
        // The filter selects defineClass with its five parameters and byte[] return type.
        MethodArgumentReplacementRule rule = new MethodArgumentReplacementRule(new MatchClassNameFilter(HiddenDefiner.class.getName(),
                new MethodInfo("defineClass", "byte[]", new String[] { "java.lang.ClassLoader", "java.lang.Class",
                        "java.lang.String", "byte[]", "java.security.ProtectionDomain" })));
        // Context names the boot class and the method that computes the replacement argument.
        rule.setTransformationRuleContext(new MethodArgumentReplacementRule.Context(1, 2, 3, 4, 5,
                AnonymousClassDefTransformerBoot.class, "classDefTrap"));
        Class<?> definer = transformAndLoad(HiddenDefiner.class, new ModifiedMethods(), rule);

        // Tracing: className "Lambda" and bytes "abc" reach classDefTrap, which gives
        // "Lambda:abc"; defineClass then returns that in place of its argument.
        Object result = definer.getMethod("defineClass", ClassLoader.class, Class.class, String.class, byte[].class,
                ProtectionDomain.class).invoke(definer.getConstructor().newInstance(), null, String.class, "Lambda", "abc".getBytes(), null);
        assertEquals("Lambda:abc", new String((byte[]) result));
    }

    private static Class<?> transformAndLoad(Class<?> clazz, ModifiedMethods modifiedMethods, AClassTransformationRule... rules)
            throws Exception
    {
        byte[] bytes;
        // Reads the class file from the classpath by its resource path.
        try (InputStream in = clazz.getResourceAsStream("/" + clazz.getName().replace('.', '/') + ".class"))
        {
            bytes = in.readAllBytes();
        }
        // The class info carries only the name; the rule engine is built with a null argument.
        byte[] transformed = new MethodInvocationTrapTransformer(new TransformationRuleEngine(null)).transform(modifiedMethods,
                rules, null, new BasicClassInfo(clazz.getName()), bytes);
        // The instance initializer defines the transformed class before loadClass runs, and
        // loadClass finds an already defined class first, so it returns this copy rather than the
        // parent's original.
        return new ClassLoader(clazz.getClassLoader())
        {
            {
                defineClass(clazz.getName(), transformed, 0, transformed.length);
            }
        }.loadClass(clazz.getName());
    }
}
