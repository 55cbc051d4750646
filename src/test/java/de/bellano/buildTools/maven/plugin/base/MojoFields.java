package de.bellano.buildTools.maven.plugin.base;

import java.lang.reflect.Field;

/**
 * Sets a mojo's parameter fields the way Maven injects them, by name, in the class or a superclass.
 */
public final class MojoFields {

    private MojoFields() {
    }

    public static void set(final Object mojo, final String name, final Object value) throws ReflectiveOperationException {
        for (Class<?> type = mojo.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(mojo, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
