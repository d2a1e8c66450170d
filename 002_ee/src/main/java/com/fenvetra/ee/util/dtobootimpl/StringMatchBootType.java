package com.fenvetra.ee.util.dtobootimpl;

/**
 * How a StringMatchBoot compares its pattern with a string.
 */
public enum StringMatchBootType
{
    STARTSWITH,
    CONTAINS
}
