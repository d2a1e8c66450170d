/*
 * Turns a collection into log text, writing "null" when there is none.
 */
package com.fenvetra.ee.util.collections;

import java.util.Collection;

public class CollectionHelper
{
    public static String collectionToString(Collection<?> collection) {
        return collection == null ? "null" : collection.toString();
    }
}
