package com.fenvetra.ee.agent.util.reflect;

/**
 * Parameter-type arrays for reflective lookups.
 */
public class Types
{
    public static final Class[] STRING_CLASS_ARRAY = new Class[] {String.class};
}
