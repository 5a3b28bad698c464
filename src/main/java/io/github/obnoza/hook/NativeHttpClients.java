/*
 * Builds the assistant's own Ktor HTTP clients, with the call-log interceptor that
 * NativeLogBridge132 loads placed on their OkHttp engine. The Ktor entry points come from the
 * release (AicyRelease.ktorFactory holds HttpClient(block), AicyRelease.ktorConfig the client
 * config whose engine(block) reaches the engine config); OkHttp's interceptor, chain and response
 * types are the ones the bundled interceptor is compiled against. Members no name is known for
 * are found by their signatures. verify resolves everything that can be resolved before a client
 * exists, so install fails before any hook is placed. The interceptor's InvocationHandler proceeds
 * the chain and reports each exchange to the observer: begin, then response with the HTTP status
 * (0 when it cannot be read), or failure and a rethrow. When the interceptor cannot be loaded the
 * observer hears unavailable and the client is built without it.
 */
package io.github.obnoza.hook;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Comparator;

final class NativeHttpClients {
    private static final String CLIENT = "io.ktor.client.b";
    private static final String FUNCTION = "kotlin.jvm.functions.Function1";
    /**
     * okhttp3.Interceptor, Interceptor.Chain and Response as the bundled interceptor names them
     * (its intercept is (ei.L) -> ei.g0 on interface ei.M).
     */
    private static final String INTERCEPTOR = "ei.M";
    private static final String CHAIN = "ei.L";
    private static final String RESPONSE = "ei.g0";

    private NativeHttpClients() {}

    /** Resolves the first listed release whose Ktor entry points this loader holds. */
    static AicyRelease verify(ClassLoader loader) throws ReflectiveOperationException {
        ReflectiveOperationException first = null;
        for (AicyRelease release : AicyRelease.values()) {
            try {
                verifyStreaming(loader, release);
                return release;
            } catch (ReflectiveOperationException error) {
                if (first == null) first = error;
            }
        }
        throw first;
    }

    /**
     * Plain and streaming clients are built from the same members; the timeout setters belong to
     * the engine's client builder and are resolved against it by NativeStreamTimeouts.
     */
    static void verifyStreaming(ClassLoader loader, AicyRelease release)
            throws ReflectiveOperationException {
        factory(loader, release);
        engine(loader, release);
        type(loader, "kotlin.Unit").getField("INSTANCE");
        type(loader, INTERCEPTOR);
        type(loader, RESPONSE);
        proceed(type(loader, CHAIN));
    }

    static Object create(ClassLoader loader, HttpCallObserver observer) throws Throwable {
        return create(loader, verify(loader), observer);
    }

    static Object create(ClassLoader loader, AicyRelease release, HttpCallObserver observer)
            throws Throwable {
        return build(loader, release, null, observer);
    }

    /** timeouts is the host's timeout object, applied to the engine's client builder. */
    static Object createStreaming(ClassLoader loader, AicyRelease release, Object timeouts,
            HttpCallObserver observer) throws Throwable {
        if (timeouts == null) throw new IllegalArgumentException("Native timeouts are missing");
        return build(loader, release, timeouts, observer);
    }

    /** Closes a client that create built; null and failures are ignored. */
    static void close(Object client) {
        if (!(client instanceof Closeable)) return;
        try {
            ((Closeable) client).close();
        } catch (Throwable ignored) {
            // Closing is best effort; the host drops the client either way.
        }
    }

    /**
     * The handler the bundled interceptor calls with (interceptor, null, [chain]); what it returns
     * is the interceptor's response.
     */
    static InvocationHandler logging(HttpCallObserver observer) {
        return (interceptor, method, arguments) -> {
            Object chain = arguments[0];
            HttpCallObserver.Trace trace = observer.begin();
            Object response;
            try {
                Method proceed = proceed(chain.getClass());
                Object request = request(chain.getClass(), proceed).invoke(chain);
                response = proceed.invoke(chain, request);
            } catch (InvocationTargetException error) {
                trace.failure(error.getCause(), false);
                throw error.getCause();
            } catch (Throwable error) {
                trace.failure(error, false);
                throw error;
            }
            trace.response(status(response));
            return response;
        };
    }

    private static Object build(ClassLoader loader, AicyRelease release, Object timeouts,
            HttpCallObserver observer) throws Throwable {
        Method factory = factory(loader, release);
        Method engine = engine(loader, release);
        Object unit = type(loader, "kotlin.Unit").getField("INSTANCE").get(null);
        Class<?> interceptorType = type(loader, INTERCEPTOR);
        Class<?> function = type(loader, FUNCTION);
        Object interceptor = interceptor(loader, observer);
        Object block = function(loader, config -> {
            call(engine, config, function(loader, engineConfig -> {
                if (interceptor != null) {
                    call(setter(engineConfig.getClass(), interceptorType), engineConfig, interceptor);
                }
                if (timeouts != null) {
                    call(setter(engineConfig.getClass(), function), engineConfig,
                            function(loader, builder -> {
                                new NativeStreamTimeouts(timeouts.getClass(), builder.getClass())
                                        .apply(timeouts, builder);
                                return unit;
                            }));
                }
                return unit;
            }));
            return unit;
        });
        return call(factory, null, block);
    }

    private static Object interceptor(ClassLoader loader, HttpCallObserver observer) {
        try {
            return NativeLogBridge132.type(loader).getConstructor(InvocationHandler.class)
                    .newInstance(logging(observer));
        } catch (Throwable error) {
            observer.unavailable();
            return null;
        }
    }

    /** HttpClient(block): static, one Function1 parameter, returning the Ktor client. */
    private static Method factory(ClassLoader loader, AicyRelease release)
            throws ReflectiveOperationException {
        Class<?> client = type(loader, CLIENT);
        Class<?> function = type(loader, FUNCTION);
        for (Method method : sorted(type(loader, release.ktorFactory).getDeclaredMethods())) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == client
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[]{function})) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException("Ktor client factory: " + release.ktorFactory);
    }

    /** The client config's engine(block). */
    private static Method engine(ClassLoader loader, AicyRelease release)
            throws ReflectiveOperationException {
        return setter(type(loader, release.ktorConfig), type(loader, FUNCTION));
    }

    /**
     * The first instance method, by name, that takes one value of the given type and returns
     * nothing: addInterceptor on the engine config, config(block) there and engine(block) on the
     * client config.
     */
    private static Method setter(Class<?> owner, Class<?> parameter) throws NoSuchMethodException {
        for (Method method : sorted(owner.getMethods())) {
            if (!Modifier.isStatic(method.getModifiers()) && method.getReturnType() == void.class
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[]{parameter})) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(owner.getName() + " takes no " + parameter.getName());
    }

    /** Chain.proceed(request): the one-argument method whose argument another getter returns. */
    private static Method proceed(Class<?> chain) throws NoSuchMethodException {
        for (Method method : sorted(chain.getMethods())) {
            if (method.getDeclaringClass() != Object.class && method.getParameterCount() == 1
                    && !method.getReturnType().isPrimitive()) {
                try {
                    request(chain, method);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                    // Not the chain's proceed; keep looking.
                }
            }
        }
        throw new NoSuchMethodException("Interceptor chain: " + chain.getName());
    }

    /** Chain.request(): no arguments, returning what proceed takes. */
    private static Method request(Class<?> chain, Method proceed) throws NoSuchMethodException {
        for (Method method : sorted(chain.getMethods())) {
            if (method.getParameterCount() == 0
                    && method.getReturnType() == proceed.getParameterTypes()[0]) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException("Interceptor chain request: " + chain.getName());
    }

    /** Response.code: the response's one int field; 0 when there is not exactly one. */
    private static int status(Object response) {
        try {
            Field code = null;
            for (Field field : response.getClass().getDeclaredFields()) {
                if (field.getType() != int.class || Modifier.isStatic(field.getModifiers())) continue;
                if (code != null) return 0;
                code = field;
            }
            if (code == null) return 0;
            code.setAccessible(true);
            return code.getInt(response);
        } catch (Throwable error) {
            return 0;
        }
    }

    private static Object function(ClassLoader loader, Body body) throws ClassNotFoundException {
        return Proxy.newProxyInstance(loader, new Class<?>[]{type(loader, FUNCTION)},
                (proxy, method, arguments) -> method.getDeclaringClass() == Object.class
                        ? NativeModeApi.objectMethod(proxy, method, arguments)
                        : body.run(arguments[0]));
    }

    private static Object call(Method method, Object target, Object argument) throws Throwable {
        try {
            return method.invoke(target, argument);
        } catch (InvocationTargetException error) {
            throw error.getCause();
        }
    }

    private static Class<?> type(ClassLoader loader, String name) throws ClassNotFoundException {
        return Class.forName(name, false, loader);
    }

    /** Sorted by name, so the pick does not depend on the order reflection lists members in. */
    private static Method[] sorted(Method[] methods) {
        Method[] copy = methods.clone();
        Arrays.sort(copy, Comparator.comparing(Method::getName));
        return copy;
    }

    private interface Body {
        Object run(Object value) throws Throwable;
    }
}
