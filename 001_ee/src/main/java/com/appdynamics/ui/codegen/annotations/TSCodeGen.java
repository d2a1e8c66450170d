package com.appdynamics.ui.codegen.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type for the TypeScript code generator, or excludes it.
 */
@Target(ElementType.TYPE)
public @interface TSCodeGen
{
    boolean exclude() default false;
}
