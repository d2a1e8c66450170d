package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A concurrent queue kept within its upper limit by a SharedBoundsEnforcer: before each insert the
 * enforcer checks the capacity, and a resize drops the oldest entries. Its iterator is weakly
 * consistent, so entries may be removed while iterating.
 */
public class BoundedConcurrentLinkedQueue<E> extends ConcurrentLinkedQueue<E> implements IBoundedCollection
{
    private final SharedBoundsEnforcer enforcer;

    public BoundedConcurrentLinkedQueue(int upperLimit) {
        enforcer = new SharedBoundsEnforcer(this, upperLimit, SharedBoundsEnforcer.DEFAULT_POLICY);
    }

    @Override
    public boolean offer(E e) {
        return enforcer.checkCapacity(1) && super.offer(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        return enforcer.checkCapacity(c.size()) && super.addAll(c);
    }

    public void _resize(int newSize) {
        while (size() > Math.max(newSize, 0) && poll() != null) {
            // dropped the oldest entry
        }
    }

    public int getCurrentSize() {
        return size();
    }
}
