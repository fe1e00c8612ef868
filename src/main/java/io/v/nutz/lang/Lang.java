/*
 * Returns the value, or the given default when the value is null.
 */
package io.v.nutz.lang;

public class Lang {

    public static <T> T defaultValue(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }
}
