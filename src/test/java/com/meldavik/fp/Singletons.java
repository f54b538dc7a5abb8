/*
 * Clears a private static field by reflection so that the next getInstance call builds a new
 * singleton.
 */
package com.meldavik.fp;

import java.lang.reflect.Field;

/** Drops a library singleton between tests, so that getInstance makes a new one. */
public class Singletons {

    public static void reset(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        // setAccessible lets reflection write a private field; the null target works because the
        // field is static.
        f.setAccessible(true);
        f.set(null, null);
    }
}
