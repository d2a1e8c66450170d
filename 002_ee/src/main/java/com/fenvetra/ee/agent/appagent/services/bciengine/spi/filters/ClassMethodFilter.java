package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;

/**
 * The classes and methods a rule applies to. The class is matched by its name, its direct
 * superclass or interface, or a class annotation (or any class when classMatchType is null); the
 * method by name, descriptor and annotation, each left out when null.
 */
public class ClassMethodFilter
{
    public enum ClassMatchType
    {
        NAME, SUPERCLASS_OR_INTERFACE, ANNOTATION
    }

    private final ClassMatchType classMatchType;
    private final String className;
    private final String methodName;
    private final String methodDesc;
    private final String methodAnnotation;

    /**
     * @param className dotted name of the class, supertype or annotation classMatchType names
     * @param methodAnnotation dotted name of an annotation the method must carry
     */
    public ClassMethodFilter(ClassMatchType classMatchType, String className, String methodName, String methodDesc,
            String methodAnnotation)
    {
        this.classMatchType = classMatchType;
        this.className = className;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
        this.methodAnnotation = methodAnnotation;
    }

    /**
     * The load-time check, by the dotted class name alone: false only when the class cannot match.
     */
    public boolean matchesClassName(String dottedClassName)
    {
        return classMatchType != ClassMatchType.NAME || className.equals(dottedClassName);
    }

    public boolean matchesClass(ByteCodeClassInfo info)
    {
        if (classMatchType == ClassMatchType.SUPERCLASS_OR_INTERFACE)
        {
            String internalName = className.replace('.', '/');
            return internalName.equals(info.getSuperClassName()) || Arrays.asList(info.getInterfaces()).contains(internalName);
        }
        return classMatchType != ClassMatchType.ANNOTATION || hasAnnotation(info.getClassAnnotations(), className);
    }

    public boolean matchesMethod(MethodInfo method)
    {
        return (methodName == null || methodName.equals(method.getName()))
                && (methodDesc == null || methodDesc.equals(method.getDesc()))
                && (methodAnnotation == null || hasAnnotation(method.getAnnotations(), methodAnnotation));
    }

    /**
     * Whether a loaded class may match, to choose the classes to retransform; the bytecode checks
     * decide for sure. Annotations are read only when annotationsReadable, else they are taken to match.
     */
    public boolean mayMatchLoadedClass(Class<?> clazz, boolean annotationsReadable)
    {
        if (classMatchType == ClassMatchType.NAME && !className.equals(clazz.getName()))
        {
            return false;
        }
        if (classMatchType == ClassMatchType.SUPERCLASS_OR_INTERFACE && !isDirectSupertype(clazz))
        {
            return false;
        }
        if (!annotationsReadable)
        {
            return true;
        }
        try
        {
            if (classMatchType == ClassMatchType.ANNOTATION && !hasAnnotation(clazz.getDeclaredAnnotations(), className))
            {
                return false;
            }
            if (methodAnnotation == null)
            {
                return true;
            }
            for (Method method : clazz.getDeclaredMethods())
            {
                if ((methodName == null || methodName.equals(method.getName()))
                        && hasAnnotation(method.getDeclaredAnnotations(), methodAnnotation))
                {
                    return true;
                }
            }
            return false;
        }
        catch (Throwable t)
        {
            // A member type that cannot be resolved: the bytecode checks will decide.
            return true;
        }
    }

    private boolean isDirectSupertype(Class<?> clazz)
    {
        if (clazz.getSuperclass() != null && className.equals(clazz.getSuperclass().getName()))
        {
            return true;
        }
        for (Class<?> implemented : clazz.getInterfaces())
        {
            if (className.equals(implemented.getName()))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnnotation(AnnotationInfo[] annotations, String name)
    {
        for (AnnotationInfo annotation : annotations)
        {
            if (annotation.getClassName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnnotation(Annotation[] annotations, String name)
    {
        for (Annotation annotation : annotations)
        {
            if (annotation.annotationType().getName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    private Object[] key()
    {
        return new Object[] { classMatchType, className, methodName, methodDesc, methodAnnotation };
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ClassMethodFilter && Arrays.equals(key(), ((ClassMethodFilter) o).key());
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(key());
    }

    @Override
    public String toString()
    {
        return classMatchType + " " + className + " method " + Objects.toString(methodName, "*")
                + Objects.toString(methodDesc, "") + (methodAnnotation == null ? "" : " @" + methodAnnotation);
    }
}
