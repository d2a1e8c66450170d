/*
 * Rebuilds a local or anonymous class's EnclosingMethod attribute by reflection on the loaded
 * class. It records the enclosing class as an internal name. It also records the enclosing
 * method's name and ASM descriptor, or "<init>" and the constructor descriptor, or neither when
 * the class sits in an initializer. The three values are fixed at construction.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

import org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * The EnclosingMethod attribute of a local or anonymous class, rebuilt from the loaded class.
 */
public class EnclosingMethodAttribute extends ClassAttribute
{
    private final String enclosingClass;
    private final String enclosingMethodName;
    private final String enclosingMethodDesc;

    public EnclosingMethodAttribute(Class<?> localClass)
    {
        // Internal form: a class com.x.Outer gives "com/x/Outer".
        enclosingClass = Type.getInternalName(localClass.getEnclosingClass());
        Method method = localClass.getEnclosingMethod();
        Constructor<?> constructor = localClass.getEnclosingConstructor();
        if (method != null)
        {
            enclosingMethodName = method.getName();
            enclosingMethodDesc = Type.getMethodDescriptor(method);
        }
        else if (constructor != null)
        {
            // A reflected constructor has no method name to use, so the JVM's instance-initializer
            // name is recorded instead.
            enclosingMethodName = "<init>";
            enclosingMethodDesc = Type.getConstructorDescriptor(constructor);
        }
        else
        {
            // Declared in an initializer: the attribute names the class only.
            enclosingMethodName = null;
            enclosingMethodDesc = null;
        }
    }

    @Override
    public AttributeType getAttributeType()
    {
        return AttributeType.EnclosingMethod;
    }

    public String getEnclosingClass()
    {
        return enclosingClass;
    }

    public String getEnclosingMethodName()
    {
        return enclosingMethodName;
    }

    public String getEnclosingMethodDesc()
    {
        return enclosingMethodDesc;
    }
}
