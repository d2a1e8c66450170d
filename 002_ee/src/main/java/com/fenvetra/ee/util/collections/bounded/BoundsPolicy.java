package com.fenvetra.ee.util.collections.bounded;

/**
 * What a bounded collection does when it cannot be kept within its upper limit.
 */
public enum BoundsPolicy
{
    /** The new element is not added. */
    SILENT_FAIL_BOUND_EXCEEDED,
    /** A RuntimeException caused by a BoundsExceededException is thrown. */
    EXCEPTION_IF_BOUND_EXCEEDED,
    /** The collection's ICustomAction is called, then the element is added. */
    CALL_ACTION_IF_BOUND_EXCEEDED,
    /** A warning is logged and the element is added. */
    WARN_IF_BOUND_EXCEEDED
}
