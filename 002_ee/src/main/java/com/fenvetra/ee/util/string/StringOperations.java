/*
 * Tests strings for emptiness and converts between comma-joined text and collections or arrays.
 * Null and the empty string both count as empty.
 */
package com.fenvetra.ee.util.string;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class StringOperations
{
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Joins the values with commas; parseCommaSeparatedStringAsSet splits them again.
     */
    public static String convertToCommaSeparateString(Collection<?> values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // A comma goes before every value except the first, so [a, b] gives "a,b" and an empty
            // collection gives an empty string. A null value appends the text "null".
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    public static String convertToCommaSeparateString(Object[] values) {
        return convertToCommaSeparateString(Arrays.asList(values));
    }

    /**
     * @return the trimmed, non-empty parts of a comma-separated string, in their order
     */
    public static Set<String> parseCommaSeparatedStringAsSet(String values) {
        Set<String> result = new LinkedHashSet<String>();
        if (values != null) {
            // split drops trailing empty parts and each part is trimmed, so " a, ,b,a," gives [a,
            // b]: the blank part is skipped and the repeated a is kept once, in its first
            // position.
            for (String value : values.split(",")) {
                if (!value.trim().isEmpty()) {
                    result.add(value.trim());
                }
            }
        }
        return result;
    }
}
