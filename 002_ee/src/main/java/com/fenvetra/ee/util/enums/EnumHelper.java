package com.fenvetra.ee.util.enums;

public class EnumHelper
{
    /**
     * @return every constant of the enum class, in declaration order
     */
    public static <T extends Enum<T>> T[] getValues(Class<T> enumClass) {
        return enumClass.getEnumConstants();
    }

    /**
     * @return the name of the constant, or that of the fallback when the constant is null
     */
    public static String getNameForEnumConstant(Enum<?> constant, Enum<?> fallback) {
        Enum<?> named = constant != null ? constant : fallback;
        return named != null ? named.name() : null;
    }
}
