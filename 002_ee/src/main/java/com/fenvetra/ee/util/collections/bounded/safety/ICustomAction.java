package com.fenvetra.ee.util.collections.bounded.safety;

import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;

/**
 * Run when a collection with the CALL_ACTION policy stays full after its resize.
 */
public interface ICustomAction
{
    void aboveCapacity(IBoundedCollection collection);
}
