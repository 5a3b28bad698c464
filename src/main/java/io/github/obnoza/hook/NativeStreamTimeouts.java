/*
 * Copies three long timeout values from a host timeout object onto a client through its
 * two-argument setters. The constructor resolves and type-checks the fields and setters once and
 * throws NoSuchFieldException or NoSuchMethodException if their types have changed. apply can then
 * run for any number of objects.
 */
package io.github.obnoza.hook;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

final class NativeStreamTimeouts {
    private final Field connect;
    private final Field read;
    private final Field write;
    private final Method setConnect;
    private final Method setRead;
    private final Method setWrite;

    NativeStreamTimeouts(Class<?> timeouts, Class<?> target) throws ReflectiveOperationException {
        connect = requireLong(timeouts, "a");
        read = requireLong(timeouts, "b");
        write = requireLong(timeouts, "c");
        setConnect = requireSetter(target, "b");
        setRead = requireSetter(target, "d");
        setWrite = requireSetter(target, "e");
    }

    /**
     * Long.MAX_VALUE becomes 0, and a nonzero read timeout is raised to at least two minutes:
     * 30000 becomes 120000, 300000 stays the same, and 0 stays 0. A setter's own exception is
     * rethrown after unwrapping.
     */
    void apply(Object timeouts, Object client) throws Throwable {
        long connectMillis = socketMillis(connect.getLong(timeouts));
        long readMillis = socketMillis(read.getLong(timeouts));
        long writeMillis = socketMillis(write.getLong(timeouts));
        if (readMillis != 0L) {
            readMillis = Math.max(readMillis, 120_000L);
        }
        try {
            setConnect.invoke(client, connectMillis, TimeUnit.MILLISECONDS);
            setRead.invoke(client, readMillis, TimeUnit.MILLISECONDS);
            setWrite.invoke(client, writeMillis, TimeUnit.MILLISECONDS);
        } catch (InvocationTargetException error) {
            throw error.getCause();
        }
    }

    /**
     * Values must fit the int range: 5000 stays 5000, while -1 or 3000000000 throws
     * IllegalArgumentException.
     */
    private static long socketMillis(long value) {
        if (value == Long.MAX_VALUE) {
            return 0;
        }
        if (value < 0 || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid native timeout");
        }
        return value;
    }

    private static Field requireLong(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        if (field.getType() != long.class) {
            throw new NoSuchFieldException("Native timeout type changed: " + name);
        }
        // setAccessible lets apply read the field without further access checks.
        field.setAccessible(true);
        return field;
    }

    private static Method requireSetter(Class<?> owner, String name) throws ReflectiveOperationException {
        // Requires exactly (long, TimeUnit) parameters and a void return, so any other signature
        // fails here and not inside apply.
        Method method = owner.getDeclaredMethod(name, long.class, TimeUnit.class);
        if (method.getReturnType() != void.class) {
            throw new NoSuchMethodException("Native timeout setter changed: " + name);
        }
        method.setAccessible(true);
        return method;
    }
}
