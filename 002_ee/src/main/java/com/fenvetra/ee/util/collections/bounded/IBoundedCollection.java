package com.fenvetra.ee.util.collections.bounded;

/**
 * A collection kept within an upper limit by a SharedBoundsEnforcer.
 */
public interface IBoundedCollection
{
    /**
     * Shrinks the collection to at most newSize entries (none for a size of 0 or less), dropping
     * the oldest first.
     */
    void _resize(int newSize);

    int getCurrentSize();
}
