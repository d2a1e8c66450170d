/*
 * Checks that excludeClass rejects an array, a lambda class, an enum, an annotation type and a
 * primitive while accepting String, and that isLambdaClass tells a lambda's class from an ordinary
 * class.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.junit.jupiter.api.Test;

import java.lang.annotation.Retention;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class RuntimeExcludeManagerTest
{
    @Test
    void excludesArraysLambdasEnumsAnnotationsAndPrimitives() {
        Runnable lambda = () -> { };
        for (Class<?> excluded : new Class<?>[] {String[].class, lambda.getClass(), TimeUnit.class, Retention.class, int.class}) {
            // The class name is the failure message, so a failing case names itself.
            assertTrue(RuntimeExcludeManager.excludeClass(excluded), excluded.getName());
        }
        assertFalse(RuntimeExcludeManager.excludeClass(String.class));
        assertTrue(RuntimeExcludeManager.isLambdaClass(lambda.getClass()));
        assertFalse(RuntimeExcludeManager.isLambdaClass(getClass()));
    }
}
