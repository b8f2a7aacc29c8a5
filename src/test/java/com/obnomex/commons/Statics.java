/*
 * Resets static and singleton state between tests by reflection. clear sets the named static
 * fields back to their empty values. renew copies a new instance's fields into an existing
 * singleton, so references already handed out see fresh state. Any reflection failure fails the
 * test.
 */
package com.obnomex.commons;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps one class loader for every test, so static state that the game's process
 * would start without is cleared here before each test.
 */
public class Statics {
    /**
     * Each named field must be static and either boolean or a reference type: booleans become
     * false and everything else becomes null.
     */
    public static void clear(Class<?> owner, String... names) {
        try {
            for (String name : names) {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Gives a singleton the fields that a new instance starts with. */
    public static void renew(Object singleton) {
        try {
            // The class needs a no-argument constructor, which may be private. Only instance
            // fields are copied, so static fields keep their values.
            Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object fresh = constructor.newInstance();
            for (Field field : singleton.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(singleton, field.get(fresh));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
