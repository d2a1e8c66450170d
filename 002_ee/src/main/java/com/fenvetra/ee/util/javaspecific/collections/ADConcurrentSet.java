/*
 * Forwards every operation to a concurrent key set from ConcurrentHashMap.newKeySet, so threads
 * can add and remove without locking. Like that map, it rejects null elements with a
 * NullPointerException.
 */
package com.fenvetra.ee.util.javaspecific.collections;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's concurrent set.
 */
public class ADConcurrentSet<E>
{
    private final Set<E> set = ConcurrentHashMap.newKeySet();

    public boolean add(E e) {
        return set.add(e);
    }

    public boolean contains(Object o) {
        return set.contains(o);
    }

    public boolean remove(Object o) {
        return set.remove(o);
    }

    public int size() {
        return set.size();
    }

    public void clear() {
        set.clear();
    }

    /**
     * @return the live set behind this one
     */
    public Set<E> getProperSet() {
        // Changes made through the returned set show up in this one, and changes made here show up
        // in it.
        return set;
    }
}
