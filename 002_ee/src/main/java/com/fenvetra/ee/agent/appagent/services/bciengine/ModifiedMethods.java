package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The methods a transformation changed in one class: the interceptors that changed each, and the
 * instruction ranges of the code injected into it. JMX reads it while the engine writes it.
 */
public class ModifiedMethods
{
    private static final class Method
    {
        final String name;
        final String desc;
        volatile TransformationInfo[] transformationInfos = new TransformationInfo[0];
        /** first injected instruction index to last; written only by the transforming thread */
        final TreeMap<Integer, Integer> injectedRanges = new TreeMap<Integer, Integer>();

        Method(String name, String desc)
        {
            this.name = name;
            this.desc = desc;
        }
    }

    private final Map<String, Method> methods = new ConcurrentHashMap<String, Method>();

    public ModifiedMethods()
    {
    }

    private Method method(String name, String desc)
    {
        return methods.computeIfAbsent(name + desc, k -> new Method(name, desc));
    }

    public void indicateMethodModified(String name, String desc)
    {
        method(name, desc);
    }

    public void defineInjectedInstructionRange(String name, String desc, int firstInsn, int lastInsn)
    {
        method(name, desc).injectedRanges.put(firstInsn, lastInsn);
    }

    /**
     * Shifts the recorded ranges after more code is injected.
     *
     * @param newInjectVsOffsetAmount instruction index of each new injection to the number of instructions injected there
     */
    public void refreshInjectedInstructionRange(String name, String desc,
            TreeMap<Integer, Integer> newInjectVsOffsetAmount)
    {
        TreeMap<Integer, Integer> ranges = method(name, desc).injectedRanges;
        TreeMap<Integer, Integer> shifted = new TreeMap<Integer, Integer>();
        for (Map.Entry<Integer, Integer> range : ranges.entrySet())
        {
            int shift = 0;
            for (int amount : newInjectVsOffsetAmount.headMap(range.getKey(), true).values())
            {
                shift += amount;
            }
            shifted.put(range.getKey() + shift, range.getValue() + shift);
        }
        ranges.clear();
        ranges.putAll(shifted);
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
        if (method == null)
        {
            return null;
        }
        TransformationInfo[] infos = method.transformationInfos;
        String[] names = new String[infos.length];
        for (int i = 0; i < infos.length; i++)
        {
            names[i] = infos[i].getInterceptor().getName();
        }
        return names;
    }
}
