/*
 * By default a full bounded collection silently leaves the new element out.
 */
package com.fenvetra.ee.util.collections.bounded;

public class BoundedCollectionLimits
{
    public static final BoundsPolicy DEFAULT_BOUNDS_POLICY = BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED;
}
