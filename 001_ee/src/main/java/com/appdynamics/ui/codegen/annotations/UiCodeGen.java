package com.appdynamics.ui.codegen.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type for the UI code generator.
 */
@Target(ElementType.TYPE)
public @interface UiCodeGen
{
}
