/*
 * Builds ClassMethodFilter instances of several match types and checks them against a hand-built
 * bytecode description and against loaded test classes. Bytecode data is given in JVM internal
 * form (slashes, descriptors), while the filters are given dotted names, so each passing assertion
 * also shows the two forms being reconciled.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter.ClassMatchType;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;

import org.junit.jupiter.api.Test;

/**
 * Class filters by supertype and annotation, on bytecode and on loaded classes, and method types
 * given by source-style names.
 */
class ClassMethodFilterTest
{
    @Test
    void filtersMatchSupertypesAnnotationsAndSourceStyleTypes()
    {
        // The source-style parameter names map onto the descriptor in order: byte[] to [B, int to
        // I, java.lang.Object[] to [Ljava/lang/Object;, boolean to Z, and the return type
        // java.lang.Class to Ljava/lang/Class;.
        assertEquals(new ClassMethodFilter(ClassMatchType.NAME, "a.B", "define", "([BI[Ljava/lang/Object;Z)Ljava/lang/Class;", null),
                new MatchClassNameFilter("a.B", new MethodInfo("define", "java.lang.Class",
                        new String[] { "byte[]", "int", "java.lang.Object[]", "boolean" })));

        // Superclass, interface and annotation are written in internal form, as a class file holds
        // them: "a/Responder" rather than "a.Responder", and "La/Path;" as an annotation
        // descriptor.
        ByteCodeClassInfo resource = new ByteCodeClassInfo("java/lang/Object", new String[] { "a/Responder" },
                new AnnotationInfo[] { new AnnotationInfo("La/Path;") }, null);
        ClassMethodFilter byInterface = new ClassMethodFilter(ClassMatchType.SUPERCLASS_OR_INTERFACE, "a.Responder", "resume", null, null);
        // A supertype filter cannot decide from a name alone, so the name check passes for any
        // name and the decision falls to matchesClass.
        assertTrue(byInterface.matchesClassName("any.Name"));
        // The dotted "a.Responder" in the filter matches the slashed "a/Responder" in the
        // interface list.
        assertTrue(byInterface.matchesClass(resource));
        assertFalse(new ClassMethodFilter(ClassMatchType.SUPERCLASS_OR_INTERFACE, "a.Other", null, null, null).matchesClass(resource));
        // The dotted "a.Path" matches the annotation descriptor "La/Path;".
        assertTrue(new ClassMethodFilter(ClassMatchType.ANNOTATION, "a.Path", null, null, null).matchesClass(resource));
        assertFalse(new ClassMethodFilter(ClassMatchType.ANNOTATION, "a.Other", null, null, null).matchesClass(resource));

        // Only the last argument, a method annotation name, is set; class match type, class name,
        // method name and descriptor are all null.
        ClassMethodFilter tracedMethods = new ClassMethodFilter(null, null, null, null, BciTestSupport.Traced.class.getName());
        assertTrue(tracedMethods.mayMatchLoadedClass(BciTestSupport.Target.class, true));
        // With the second argument true, Loader is ruled out; with it false (next line), the same
        // Loader is still a possible match.
        assertFalse(tracedMethods.mayMatchLoadedClass(BciTestSupport.Loader.class, true));
        assertTrue(tracedMethods.mayMatchLoadedClass(BciTestSupport.Loader.class, false));
    }
}
