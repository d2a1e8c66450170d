package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * A method as a rule's method filter sees it.
 */
public class MethodInfo
{
    private final String name;
    private final String desc;
    private final AnnotationInfo[] annotations;

    public MethodInfo(int access, boolean isStatic, String name, String desc, String signature, String[] exceptions,
            AnnotationInfo[] annotations)
    {
        this.name = name;
        this.desc = desc;
        this.annotations = annotations;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return the JVM method descriptor, e.g. "(Ljava/lang/String;I)V"
     */
    public String getDesc()
    {
        return desc;
    }

    public AnnotationInfo[] getAnnotations()
    {
        return annotations;
    }
}
