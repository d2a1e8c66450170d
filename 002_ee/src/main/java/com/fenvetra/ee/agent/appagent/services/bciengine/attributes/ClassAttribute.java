package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

/**
 * A class-file attribute that the bytes the JVM hands over for retransformation may lack.
 */
public abstract class ClassAttribute
{
    public enum AttributeType
    {
        EnclosingMethod
    }

    public abstract AttributeType getAttributeType();
}
