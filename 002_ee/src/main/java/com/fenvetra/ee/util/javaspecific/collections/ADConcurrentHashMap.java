package com.fenvetra.ee.util.javaspecific.collections;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's concurrent map. Every instance registers a weak reference to itself in a static
 * tracker, which the map diagnostics sample; references of collected maps stay in the tracker.
 */
public class ADConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V>
{
    private static final ConcurrentHashMap<WeakReference<ADConcurrentHashMap>, Object> instanceTracker =
            new ConcurrentHashMap<WeakReference<ADConcurrentHashMap>, Object>();

    public ADConcurrentHashMap() {
        instanceTracker.put(new WeakReference<ADConcurrentHashMap>(this), Boolean.TRUE);
    }

    public static ConcurrentHashMap<WeakReference<ADConcurrentHashMap>, Object> getInstanceTracker() {
        return instanceTracker;
    }
}
