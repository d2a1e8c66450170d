package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

/**
 * A method named with source-style type names, e.g. ("defineClass", "java.lang.Class",
 * {"byte[]", "int"}).
 */
public class MethodInfo
{
    private final String name;
    private final String descriptor;

    public MethodInfo(String name, String returnType, String[] paramTypes)
    {
        this.name = name;
        StringBuilder sb = new StringBuilder("(");
        for (String paramType : paramTypes)
        {
            sb.append(toDescriptor(paramType));
        }
        this.descriptor = sb.append(')').append(toDescriptor(returnType)).toString();
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return the JVM method descriptor
     */
    public String getDescriptor()
    {
        return descriptor;
    }

    private static String toDescriptor(String typeName)
    {
        switch (typeName)
        {
            case "void": return "V";
            case "boolean": return "Z";
            case "byte": return "B";
            case "char": return "C";
            case "short": return "S";
            case "int": return "I";
            case "long": return "J";
            case "float": return "F";
            case "double": return "D";
            default:
                return typeName.endsWith("[]") ? "[" + toDescriptor(typeName.substring(0, typeName.length() - 2))
                        : "L" + typeName.replace('.', '/') + ";";
        }
    }
}
