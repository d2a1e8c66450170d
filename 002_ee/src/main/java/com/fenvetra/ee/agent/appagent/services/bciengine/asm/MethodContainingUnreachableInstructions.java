package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

/**
 * A method found to contain instructions no path reaches.
 */
record MethodContainingUnreachableInstructions(String methodName, String desc)
{
}
