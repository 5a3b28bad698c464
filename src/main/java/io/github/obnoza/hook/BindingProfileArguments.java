/*
 * Builds the nine constructor arguments for a copied profile. It keeps the source's fields a, b,
 * e, g, h and i, and puts "openai-compatible", the endpoint and the key in the third, fourth and
 * sixth slots.
 */
package io.github.obnoza.hook;

import java.lang.reflect.Field;

final class BindingProfileArguments {
    private BindingProfileArguments() {}

    static Object[] forEndpoint(Object source, String endpoint, String key)
            throws ReflectiveOperationException {
        return new Object[] {
                read(source, "a"), read(source, "b"), "openai-compatible", endpoint,
                read(source, "e"), key, read(source, "g"), read(source, "h"), read(source, "i")
        };
    }

    /**
     * Only fields declared on the runtime class are found, so an inherited field throws
     * NoSuchFieldException.
     */
    private static Object read(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
