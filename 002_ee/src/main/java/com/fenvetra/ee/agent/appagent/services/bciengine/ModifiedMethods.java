package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The methods a transformation changed in one class, and the interceptors that changed each. JMX
 * reads it while the engine writes it.
 */
public class ModifiedMethods
{
    private static final class Method
    {
        final String name;
        final String desc;
        volatile TransformationInfo[] transformationInfos = new TransformationInfo[0];

        Method(String name, String desc)
        {
            this.name = name;
            this.desc = desc;
        }
    }

    private final Map<String, Method> methods = new ConcurrentHashMap<String, Method>();

    private Method method(String name, String desc)
    {
        return methods.computeIfAbsent(name + desc, k -> new Method(name, desc));
    }

    public void indicateMethodModified(String name, String desc)
    {
        method(name, desc);
    }

    /**
     * Does nothing, as refreshInjectedInstructionRange: only code injected inside a method body
     * (MidMethodTransformer, which injects none) would need the ranges, and nothing reads them.
     */
    public void defineInjectedInstructionRange(String name, String desc, int firstInsn, int lastInsn)
    {
    }

    public void refreshInjectedInstructionRange(String name, String desc,
            TreeMap<Integer, Integer> newInjectVsOffsetAmount)
    {
    }

    public void setMethodModifiedByTransformationInfos(String name, String desc, TransformationInfo[] infos)
    {
        method(name, desc).transformationInfos = infos;
    }

    /**
     * @return one {name, desc} row per modified method
     */
    public String[][] getModifiedMethodsAsArray()
    {
        return methods.values().stream().map(m -> new String[] { m.name, m.desc }).toArray(String[][]::new);
    }

    /**
     * @return the names of the interceptors that modified the method, or null when it was not modified
     */
    public String[] getModifyingInterceptorsForMethod(String name, String desc)
    {
        Method method = methods.get(name + desc);
        return method == null ? null
                : Arrays.stream(method.transformationInfos).map(i -> i.getInterceptor().getName()).toArray(String[]::new);
    }
}
