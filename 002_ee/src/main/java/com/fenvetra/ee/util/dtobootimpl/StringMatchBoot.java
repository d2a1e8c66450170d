/*
 * Tests a string against a pattern: by prefix for STARTSWITH and by substring for any other type.
 * A null string never matches. E.g. pattern "util" matches "java.util.List" as CONTAINS but not as
 * STARTSWITH.
 */
package com.fenvetra.ee.util.dtobootimpl;

/**
 * A string pattern with the way it is matched.
 */
public class StringMatchBoot
{
    private final StringMatchBootType type;
    private final String pattern;

    public StringMatchBoot(StringMatchBootType type, String pattern) {
        this.type = type;
        this.pattern = pattern;
    }

    public boolean matchString(String value) {
        if (value == null) {
            return false;
        }
        switch (type) {
            case STARTSWITH:
                return value.startsWith(pattern);
            default:
                return value.contains(pattern);
        }
    }
}
