/*
 * Bounds a concurrent map by the number of keys. Both put and putIfAbsent ask the enforcer for
 * room only for a key not yet present, and queue each key that is newly stored. _resize evicts
 * from the front of that queue until the map fits the new size. The enforcer reports its bounds
 * under the service and property names given to the constructor.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A concurrent map kept within its upper limit by a SharedBoundsEnforcer: before each new key the
 * enforcer checks the capacity, and a resize drops the oldest keys.
 */
public class BoundedConcurrentHashMap<K, V> extends ADConcurrentHashMap<K, V> implements IBoundedCollection
{
    private final SharedBoundsEnforcer enforcer;
    /** Keys in the order they were added, oldest first. */
    private final ConcurrentLinkedQueue<K> insertionOrder = new ConcurrentLinkedQueue<K>();

    public BoundedConcurrentHashMap(int upperLimit, final String serviceName, final String propertyName) {
        // The anonymous subclass supplies only the service and property names from the constructor
        // arguments.
        enforcer = new SharedBoundsEnforcer(this, upperLimit, SharedBoundsEnforcer.DEFAULT_POLICY) {
            @Override
            public String getBoundsServiceName() {
                return serviceName;
            }

            @Override
            public String getBoundsPropertyName() {
                return propertyName;
            }
        };
    }

    @Override
    public V put(K key, V value) {
        // A present key only has its value replaced, with no capacity check; when the enforcer
        // refuses a new key, nothing is stored and null is returned.
        if (!containsKey(key) && !enforcer.checkCapacity(1)) {
            return null;
        }
        V previous = super.put(key, value);
        // A non-null previous value means the key was already queued, so it is not added a second
        // time.
        if (previous == null) {
            insertionOrder.add(key);
        }
        return previous;
    }

    @Override
    public V putIfAbsent(K key, V value) {
        if (!containsKey(key) && !enforcer.checkCapacity(1)) {
            return null;
        }
        // putIfAbsent returns the existing value when the key is present, so only a newly stored
        // key is queued.
        V previous = super.putIfAbsent(key, value);
        if (previous == null) {
            insertionOrder.add(key);
        }
        return previous;
    }

    public void _resize(int newSize) {
        // A negative size is treated as 0; with 5 keys and a new size of 3, the two oldest keys
        // are removed, and the loop stops early if the queue runs empty.
        while (size() > Math.max(newSize, 0)) {
            K oldest = insertionOrder.poll();
            if (oldest == null) {
                break;
            }
            super.remove(oldest);
        }
    }

    public int getCurrentSize() {
        return size();
    }
}
