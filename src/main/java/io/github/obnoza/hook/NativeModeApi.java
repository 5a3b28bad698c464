/*
 * Wraps reflection over classes resolved from a target app's class loader, to build that app's
 * backend objects, Kotlin coroutine primitives and function proxies by name. The constructor
 * resolves a fixed set of classes and members up front, so a release with a different layout fails
 * at construction rather than later. Resolved classes are memoised, constructors are chosen by
 * argument count and runtime types, and reflective exceptions are unwrapped to their cause.
 * channel holds the provider identity that id builds into conversation ids and that ownId checks.
 */
package io.github.obnoza.hook;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NativeModeApi {
    static final String NAME = "自定义 API";
    static final String CHANNEL = "openai";
    static final String PROVIDER = ModeIsolation.PROVIDER;

    private static final String BACKEND = "com.flyme.agentos.backend.";

    final ClassLoader loader;
    final AicyRelease release;
    final NativeModeBridge bridge;
    /**
     * Kotlin's Unit singleton, also passed as the initial value of the probe state built at the
     * end of the constructor.
     */
    final Object unit;
    final Object channel;
    final Object pair;

    private final Map<String, Class<?>> types = new HashMap<>();

    NativeModeApi(ClassLoader loader, AicyRelease release) throws Throwable {
        this.loader = loader;
        this.release = release;
        bridge = new NativeModeBridge(loader);
        unit = type("kotlin.Unit").getField("INSTANCE").get(null);
        // Built from the provider id, the channel name and the literal "device". ownId later
        // compares ids against it with equals.
        channel = make(BACKEND + "w", PROVIDER, CHANNEL, "device");
        pair = make("kotlin.Pair", PROVIDER, CHANNEL);

        // These lookups discard their results; they only make construction throw now if a class or
        // member is absent.
        type("com.flyme.agentos.app.phone.workmode.di.f");
        type(release.providerBinding);
        type("kotlinx.coroutines.flow.K0").getConstructor(type("kotlinx.coroutines.flow.I0"));
        type("kotlinx.coroutines.flow.X0").getMethod("setValue", Object.class);
        type(BACKEND + "I");
        // One call confirms that the state factory resolves and accepts an argument; the returned
        // state is dropped.
        state(unit);
    }

    /**
     * initialize is false, so lookup does not run static initialisers. Failed lookups are not
     * cached, so a missing name is searched again on each call.
     */
    synchronized Class<?> type(String name) throws ClassNotFoundException {
        Class<?> type = types.get(name);
        if (type == null) {
            type = Class.forName(name, false, loader);
            types.put(name, type);
        }
        return type;
    }

    /**
     * Picks the one declared constructor whose parameter count equals the argument count and whose
     * parameters accept each argument. Two matches throw ReflectiveOperationException and none
     * throws NoSuchMethodException. For example, make("kotlin.Pair", PROVIDER, CHANNEL) needs
     * exactly one two-parameter constructor accepting both strings.
     */
    Object make(String name, Object... arguments) throws Throwable {
        Constructor<?> chosen = null;
        for (Constructor<?> constructor : type(name).getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length != arguments.length) continue;
            boolean match = true;
            for (int i = 0; i < parameters.length; i++) {
                Class<?> wanted = parameters[i];
                // Only boolean, int and long are boxed for isInstance. Any other primitive
                // parameter therefore never matches a non-null argument.
                if (wanted == Boolean.TYPE) wanted = Boolean.class;
                else if (wanted == Integer.TYPE) wanted = Integer.class;
                else if (wanted == Long.TYPE) wanted = Long.class;
                match &= arguments[i] == null || wanted.isInstance(arguments[i]);
                // A null argument matches any reference parameter but never a primitive one.
                match &= arguments[i] != null || !parameters[i].isPrimitive();
            }
            if (!match) continue;
            if (chosen != null) throw new ReflectiveOperationException("Ambiguous native constructor: " + name);
            chosen = constructor;
        }
        if (chosen == null) throw new NoSuchMethodException(name);
        chosen.setAccessible(true);
        try {
            return chosen.newInstance(arguments);
        } catch (InvocationTargetException exception) {
            // Rethrows the constructor's own exception instead of the reflective wrapper.
            throw exception.getCause();
        }
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the first declared
     * field with that name, so a subclass field hides a parent one.
     */
    static Object get(Object target, String name) throws ReflectiveOperationException {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Unlike get, this looks only at the runtime class, so a field declared in a superclass throws
     * NoSuchFieldException.
     */
    static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    Object invoke(Object target, String name, Class<?>[] parameters, Object... arguments) throws Throwable {
        // getMethod finds only public methods, inherited ones included, and matches the exact
        // parameter types.
        Method method = target.getClass().getMethod(name, parameters);
        method.setAccessible(true);
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException exception) {
            throw exception.getCause();
        }
    }

    /**
     * Proxies kotlin FunctionN with N equal to size, so size 2 gives Function2. Object's methods
     * are answered locally, so the handler only sees interface calls.
     */
    Object function(int size, InvocationHandler handler) throws Throwable {
        Class<?> interfaceType = type("kotlin.jvm.functions.Function" + size);
        return Proxy.newProxyInstance(loader, new Class<?>[]{interfaceType}, (proxy, method, arguments) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, arguments);
            return handler.invoke(proxy, method, arguments);
        });
    }

    static Object objectMethod(Object proxy, Method method, Object[] arguments) {
        // Equality and hash are by identity, and toString returns fixed text, so no settings are
        // exposed.
        if ("equals".equals(method.getName())) return proxy == arguments[0];
        if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
        return "CustomApiBridge(<private settings>)";
    }

    Object state(Object initial) throws Throwable {
        // Invokes static method c with the initial value. emit and readOnly then take the returned
        // object as the state.
        Method method = type("kotlinx.coroutines.flow.j").getDeclaredMethod("c", Object.class);
        method.setAccessible(true);
        return method.invoke(null, initial);
    }

    void emit(Object state, Object value) throws Throwable {
        // setValue is looked up on the state's runtime class with a single Object parameter.
        invoke(state, "setValue", new Class<?>[]{Object.class}, value);
    }

    Object readOnly(Object state) throws Throwable {
        return make("kotlinx.coroutines.flow.K0", state);
    }

    Object suspended() throws Throwable {
        Method method = type("kotlin.coroutines.intrinsics.IntrinsicsKt").getMethod("getCOROUTINE_SUSPENDED");
        method.setAccessible(true);
        return method.invoke(null);
    }

    void resume(Object continuation, Object value, Throwable failure) throws Throwable {
        // createFailure wraps a failure so that resumeWith receives a failed Result. Without a
        // failure, the plain value resumes as a success.
        Object result = failure == null
                ? value
                : type("kotlin.ResultKt").getMethod("createFailure", Throwable.class).invoke(null, failure);
        Method method = type("kotlin.coroutines.intrinsics.IntrinsicsKt")
                .getMethod("intercepted", type("kotlin.coroutines.Continuation"));
        method.setAccessible(true);
        // intercepted wraps the continuation with its context's interceptor, so resumption is
        // dispatched there rather than run on the caller's thread.
        Object wrapped = method.invoke(null, continuation);
        invoke(wrapped, "resumeWith", new Class<?>[]{Object.class}, result);
    }

    Object value(String owner, String name) throws Throwable {
        return type(BACKEND + owner).getField(name).get(null);
    }

    Set<Object> values(String owner, String... names) throws Throwable {
        // Results go into a HashSet, so names that resolve to equal values collapse into one
        // entry.
        Set<Object> values = new HashSet<>();
        for (String name : names) values.add(value(owner, name));
        return values;
    }

    /**
     * Builds a backend exception from the UNAVAILABLE kind and the message. If any reflective step
     * fails, it falls back to IllegalStateException with the same message, so this method itself
     * never throws.
     */
    Throwable error(String message) {
        try {
            Object kind = value("FailureKind", "UNAVAILABLE");
            Object failure = make(release.backendFailure, kind, message);
            return (Throwable) make(BACKEND + "BackendException", failure, null);
        } catch (Throwable ignored) {
            return new IllegalStateException(message);
        }
    }

    Object id(String conversation) throws Throwable {
        return make(BACKEND + "L", channel, conversation);
    }

    String ownId(Object value) throws Throwable {
        // Only values whose field a equals this instance's channel are accepted; null or foreign
        // values throw the error above. Field b is then returned as a String.
        if (value == null || !channel.equals(get(value, "a"))) {
            throw error("对话不属于自定义 API 模式");
        }
        return (String) get(value, "b");
    }

    Object page(List<?> records) throws Throwable {
        // make needs exactly one two-parameter constructor that accepts the list and a null
        // reference.
        return make(BACKEND + "c1", records, null);
    }
}
