package com.obnomex.commons;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one class loader for every test, so static state that the game's process
 * would start without is cleared here before each test.
 */
public class Statics {
    public static void clear(Class<?> owner, String... names) {
        try {
            for (String name : names) {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                Class<?> type = field.getType();
                field.set(null, type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
