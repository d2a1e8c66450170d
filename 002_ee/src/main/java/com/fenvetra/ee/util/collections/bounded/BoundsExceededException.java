/*
 * Checked exception holding only a message, for an exceeded collection bound.
 */
package com.fenvetra.ee.util.collections.bounded;

public class BoundsExceededException extends Exception
{
    public BoundsExceededException(String message) {
        super(message);
    }
}
