/*
 * Reads the bridge settings from the settings provider and, when they are enabled, hooks the
 * assistant's OpenAI client classes so its chat requests go to the configured endpoint with the
 * configured key and model. Every class, constructor, method and field is resolved first, so a
 * missing one throws before any hook is placed. The Adapter's active flag is set only after all
 * hooks and LocalToolSearch are in place, and every hook checks it. The profile and stream-factory
 * hooks mark a thread-local delegate scope, inside which the client constructor hook swaps in a
 * bridge-owned config and a native HTTP client. The body hook then rewrites each outgoing request
 * through ChatRequestSanitizer.
 */
package io.github.obnoza.hook;

import android.content.Context;
import android.os.Bundle;

import io.github.obnoza.CallLogReporter;
import io.github.obnoza.core.ChatRequestSanitizer;
import io.github.obnoza.core.OpenAiClient;
import io.github.libxposed.api.XposedInterface;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class AicyHooks {
    private static final String OPENAI = "com.flyme.agentos.llm.impl.openai.";
    /**
     * The largest chat request body that may be buffered, 32 MiB. BoundedBuffer checks it before
     * each write.
     */
    private static final int MAX_SERIALIZED_BYTES = 32 * 1024 * 1024;

    private AicyHooks() {}

    public static void install(BridgeModule module, Context context, ClassLoader app) throws Throwable {
        Bundle config = BridgeModule.readConfig(context);
        // readConfig returns an empty Bundle when the provider fails, so "enabled" falls back to
        // false and no hook is installed.
        if (!config.getBoolean("enabled", false)) {
            BridgeModule.reportStatus(context, "bridge_disabled");
            return;
        }
        final OpenAiClient.Config endpoint = new OpenAiClient.Config(
                config.getString("base_url", ""), config.getString("api_key", ""), config.getString("model", ""));
        String rawEndpoint = endpoint.endpoint.toString();
        final String openAiBaseUrl = rawEndpoint.substring(0, rawEndpoint.length() - "/chat/completions".length());
        // The key is passed as the raw config string. ownedConfig and the profile redaction hook
        // later compare fields against exactly this value.
        new Adapter(module, context, app, openAiBaseUrl, config.getString("api_key", ""), endpoint.model).install();
    }

    /**
     * These helpers look up declared members only, not inherited ones, and make them accessible. A
     * wrong name throws, which aborts install before any hook is placed.
     */
    private static Constructor<?> constructor(Class<?> type, Class<?>... parameters) throws NoSuchMethodException {
        Constructor<?> constructor = type.getDeclaredConstructor(parameters);
        constructor.setAccessible(true);
        return constructor;
    }

    private static Method method(Class<?> type, String name, Class<?>... parameters) throws NoSuchMethodException {
        Method method = type.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    /**
     * Tells same-named invoke methods apart by return type alone: one returns the delegate factory
     * type and one returns Object. It takes the first zero-argument match and throws if there is
     * none.
     */
    private static Method methodReturning(Class<?> type, String name, Class<?> returnType)
            throws NoSuchMethodException {
        for (Method method : type.getDeclaredMethods()) {
            if (name.equals(method.getName()) && method.getParameterTypes().length == 0
                    && method.getReturnType() == returnType) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException("Verified native delegate factory is unavailable");
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Looks the field up on the owner's runtime class, so a field declared only in a superclass is
     * not found and this throws.
     */
    private static Object get(Object owner, String name) throws ReflectiveOperationException {
        return field(owner.getClass(), name).get(owner);
    }

    /**
     * A ByteArrayOutputStream that refuses to grow past MAX_SERIALIZED_BYTES. The limit is checked
     * before the bytes are copied, so the buffer never holds more than the cap.
     */
    private static final class BoundedBuffer extends ByteArrayOutputStream {
        @Override public synchronized void write(int value) {
            checkLimit(1);
            super.write(value);
        }

        @Override public synchronized void write(byte[] bytes, int offset, int length) {
            // The range is checked before the size limit, so a bad offset raises
            // IndexOutOfBoundsException instead of the size error. Writing the test as offset >
            // bytes.length - length avoids int overflow of offset + length.
            if (offset < 0 || length < 0 || offset > bytes.length - length) {
                throw new IndexOutOfBoundsException();
            }
            checkLimit(length);
            super.write(bytes, offset, length);
        }

        private void checkLimit(int additional) {
            // Adding in long keeps count + additional from overflowing. For example, count
            // 33,554,000 plus 1,000 gives 33,555,000, which exceeds 33,554,432 and throws.
            if ((long) count + additional > MAX_SERIALIZED_BYTES) {
                throw new IllegalStateException("Chat request exceeds 32 MiB");
            }
        }
    }

    /**
     * Holds the target endpoint, key and model, along with the state that the hooks share after
     * install.
     */
    private static final class Adapter {
        private final BridgeModule module;
        private final Context context;
        private final ClassLoader loader;
        private final String endpoint;
        private final String key;
        private final String model;
        private final CallLogReporter callLogs;
        /**
         * Set on the current thread while the app's delegate slot factory runs. The constructor
         * hook and the profile hook act only inside it.
         */
        private final DelegateScope delegateScope = new DelegateScope();
        /**
         * Maps each app client to the streaming client whose network client was replaced, so the
         * close hook can close it as well. Weak keys mean the map alone does not keep clients
         * alive, and the map is synchronized because hooks run on any thread.
         */
        private final Map<Object, Object> ownedStreaming =
                Collections.synchronizedMap(new WeakHashMap<>());
        /**
         * Volatile, so hooks on other threads see it once install finishes. It stays false if any
         * step before the end of install throws, which leaves the placed hooks inert.
         */
        private volatile boolean active;

        Adapter(BridgeModule module, Context context, ClassLoader loader,
                String endpoint, String key, String model) {
            this.module = module;
            this.context = context;
            this.loader = loader;
            this.endpoint = endpoint;
            this.key = key;
            this.model = model;
            this.callLogs = new CallLogReporter(context, endpoint, model, key);
        }

        void install() throws Throwable {
            // type() passes initialize=false, so resolving these classes never runs their static
            // initializers.
            Class<?> llm = type(OPENAI + "l");
            Class<?> llmClient = type(OPENAI + "k");
            Class<?> clientFactory = type(OPENAI + "f");
            Class<?> httpConfig = type("com.flyme.agentos.core.network.m");
            Class<?> configProfile = type("C6.L");
            Class<?> clientKind = type("com.flyme.agentos.core.ModelClientKind");
            Class<?> modelFunction = type("com.flyme.agentos.core.ModelFunction");
            Class<?> binding = type("W6.f");
            Class<?> clientProfile = type("C6.O");
            Class<?> clientConfig = type("C6.I");
            Class<?> configSettings = type("W6.u");
            Class<?> telemetry = type("Y6.b0");
            Class<?> route = type("com.flyme.agentos.llm.impl.routing.o");
            Class<?> bodyWriter = type("D9.c");
            Class<?> chatRequest = type("Y6.i");
            Class<?> headers = type(OPENAI + "n");
            Class<?> function = type("kotlin.jvm.functions.Function1");
            Class<?> delegateFactory = type(OPENAI + "g");
            Class<?> delegateSlot = type("com.flyme.agentos.llm.impl.routing.LlmBindings$LlmClientBinding$delegateSlot$2");
            Constructor<?> newProfile = constructor(configProfile, String.class, clientKind, String.class, String.class,
                    String.class, String.class, Integer.class, Set.class, Map.class);
            Constructor<?> newBinding = constructor(binding, configProfile, httpConfig, clientProfile, clientConfig,
                    configSettings, telemetry);

            Constructor<?> newService = constructor(llm, String.class, String.class, String.class, telemetry,
                    String.class, httpConfig, type(OPENAI + "y"));
            Constructor<?> newClientFactory = constructor(clientFactory, httpConfig, function);
            Constructor<?> newClient = constructor(llmClient, llm, type("io.ktor.client.b"), clientFactory,
                    type("com.flyme.agentos.agent.core.telemetry.b"), type("Z6.a"));
            Constructor<?> newSettings = constructor(configSettings, boolean.class, String.class, Set.class, String.class);
            Method toolSelection = method(route, "c", modelFunction, String.class);
            Method typedStreamFactory = methodReturning(delegateSlot, "invoke", delegateFactory);
            Method streamFactory = methodReturning(delegateSlot, "invoke", Object.class);
            Method writeRequest = method(bodyWriter, "Q", OutputStream.class, chatRequest, boolean.class);
            Method headerFactory = method(headers, "a", type("Qg.c"), Map.class);
            Method close = method(llmClient, "close");
            Field service = field(clientFactory, "b");
            Field networkClient = field(clientFactory, "d");
            Field streamingClient = field(llmClient, "g");
            Field requestWriter = field(bodyWriter, "b");
            Field headerConfig = field(headers, "a");
            // These loops only confirm that the fields exist. get() later reads them by name
            // inside hooks, and checking here makes a missing field fail at install time rather
            // than during a request.
            for (String name : new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i"}) {
                field(configProfile, name);
            }
            for (String name : new String[] {"a", "b", "c", "d", "e", "f"}) {
                field(binding, name);
            }
            for (String name : new String[] {"a", "b", "c", "d", "e", "f", "g", "h"}) {
                field(llm, name);
            }
            NativeHttpClients.verify(loader);

            // When a config matches the bridge's endpoint and key, its toString returns a
            // placeholder so the key is not exposed through the string. Any other config prints as
            // usual.
            module.hook(method(llm, "toString")).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                    .setId("obnoza.redact.config").intercept(chain -> active && ownedConfig(chain.getThisObject())
                            ? "OpenAiCompatibleConfig(<private API settings>)" : chain.proceed());
            module.hook(method(configProfile, "toString")).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                    .setId("obnoza.redact.profile").intercept(chain -> {
                        Object profile = chain.getThisObject();
                        // Compares fields d and f, the slots that BindingProfileArguments fills
                        // with the endpoint and the key.
                        return active && endpoint.equals(get(profile, "d")) && key.equals(get(profile, "f"))
                                ? "ModelProfileConfig(<private API settings>)" : chain.proceed();
                    });
            // Acts only inside the delegate scope. It replaces the first four constructor
            // arguments with a service config built from the bridge key, model and endpoint plus
            // fields d, g and h of the original config, a native HTTP client, a new client factory
            // wrapping the original factory's service, and null. The fifth argument is passed
            // through unchanged.
            module.hook(newClient).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                    .setId("obnoza.native.client").intercept(chain -> {
                        if (!active || !delegateScope.isActive()) {
                            return chain.proceed();
                        }
                        Object config = chain.getArg(0);
                        Object factory = chain.getArg(2);
                        if (factory == null) {
                            // service.get(factory) below needs the factory, so a null factory
                            // fails here instead of being passed on.
                            throw new IllegalStateException("Aicy OpenAI streaming factory is unavailable");
                        }
                        Object httpClient = null;
                        try {
                            Object openAiConfig = newService.newInstance(key, model, endpoint, get(config, "d"),
                                    "openai-compatible", get(config, "g"), get(config, "h"));
                            httpClient = NativeHttpClients.create(loader, callLogs);
                            Object output = chain.proceed(new Object[] {
                                    openAiConfig,
                                    httpClient,
                                    newClientFactory.newInstance(get(config, "g"), service.get(factory)),
                                    null,
                                    chain.getArg(4)
                            });
                            Object client = chain.getThisObject();
                            Object streaming = streamingClient.get(client);
                            // The original constructor must have set field g to a streaming
                            // client. Its network client field is then overwritten with the
                            // bridge's client, and the pair is recorded for close.
                            if (streaming == null) {
                                throw new IllegalStateException("Aicy did not create a streaming client");
                            }
                            networkClient.set(streaming, httpClient);
                            ownedStreaming.put(client, streaming);
                            return output;
                        } catch (Throwable e) {
                            // httpClient is still null if the failure came before creation. Either
                            // way the failure is logged and reported, then rethrown to the app.
                            NativeHttpClients.close(httpClient);
                            callLogs.diagnostic("aicy", "client_init", e);
                            BridgeModule.reportStatus(context, "request_failed");
                            throw e;
                        }
                    });
            // The finally block closes and forgets the owned streaming client even when the
            // original close throws. remove returns null for clients that were never rewired.
            module.hook(close).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                    .setId("obnoza.native.close").intercept(chain -> {
                        try {
                            return chain.proceed();
                        } finally {
                            Object owned = ownedStreaming.remove(chain.getThisObject());
                            if (owned != null) {
                                method(owned.getClass(), "close").invoke(owned);
                            }
                        }
                    });
            // For bridge-owned configs, the original second argument is replaced with an empty
            // map.
            module.hook(headerFactory).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                    .setId("obnoza.native.headers").intercept(chain -> {
                        if (!active || !ownedConfig(headerConfig.get(chain.getThisObject()))) {
                            return chain.proceed();
                        }
                        return chain.proceed(new Object[] {chain.getArg(0), Collections.emptyMap()});
                    });
            // For bridge-owned configs, the body is serialized into a BoundedBuffer instead of the
            // real stream, then parsed as JSON and sanitized with the bridge model and the boolean
            // argument. Only the sanitized JSON reaches the original stream, and the original
            // call's result is returned.
            module.hook(writeRequest).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                    .setId("obnoza.openai.body").intercept(chain -> {
                        if (!active || !ownedConfig(requestWriter.get(chain.getThisObject()))) {
                            return chain.proceed();
                        }
                        OutputStream output = (OutputStream) chain.getArg(0);
                        BoundedBuffer buffer = new BoundedBuffer();
                        try {
                            Object result = chain.proceed(new Object[] {buffer, chain.getArg(1), chain.getArg(2)});
                            // A body over 32 MiB fails inside the buffer, and a body that is not
                            // JSON fails here. Both end up in the catch below.
                            JSONObject request = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                            output.write(ChatRequestSanitizer.sanitize(request, model,
                                    ((Boolean) chain.getArg(2)).booleanValue()).toString().getBytes(StandardCharsets.UTF_8));
                            BridgeModule.reportStatus(context, "bridge_enabled");
                            return result;
                        } catch (Throwable e) {
                            callLogs.diagnostic("aicy", "request_body", e);
                            BridgeModule.reportStatus(context, "request_failed");
                            throw e;
                        }
                    });
            // Both invoke overloads are hooked, so either entry point runs inside the delegate
            // scope.
            for (Method factory : new Method[] {typedStreamFactory, streamFactory}) {
                module.hook(factory).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                        .setId(factory == typedStreamFactory
                                ? "obnoza.llm.delegate-scope.typed"
                                : "obnoza.llm.delegate-scope.bridge")
                        .intercept(chain -> active
                                ? delegateScope.during(chain::proceed)
                                : chain.proceed());
            }
            // The result is replaced only for the exact class routing.m and only inside the
            // delegate scope. The new binding keeps the original fields b, c, d and f, uses a
            // profile copied with the endpoint and key, and uses settings built from true, the
            // profile's field a, an empty set and null.
            module.hook(toolSelection).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                    .setId("obnoza.llm.profile").intercept(chain -> {
                        Object result = chain.proceed();
                        if (!active || !"com.flyme.agentos.llm.impl.routing.m"
                                .equals(chain.getThisObject().getClass().getName())) {
                            return result;
                        }
                        return delegateScope.profile(result, () -> {
                            Object profile = get(result, "a");
                            Object localProfile = newProfile.newInstance(
                                    BindingProfileArguments.forEndpoint(profile, endpoint, key));
                            Object settings = newSettings.newInstance(true, get(profile, "a"), Collections.emptySet(), null);
                            return newBinding.newInstance(localProfile, get(result, "b"), get(result, "c"),
                                    get(result, "d"), settings, get(result, "f"));
                        });
                    });
            LocalToolSearch.install(module, loader);
            // Set last, so that if any earlier step throws, the hooks already placed keep calling
            // through to the original code.
            active = true;
            BridgeModule.reportStatus(context, "bridge_enabled");
        }

        /**
         * Matches only the exact class OPENAI + "l" whose fields c and a equal the endpoint and
         * the key. newService fills those same fields from its third and first arguments.
         */
        private boolean ownedConfig(Object candidate) throws ReflectiveOperationException {
            return candidate != null && candidate.getClass().getName().equals(OPENAI + "l")
                    && endpoint.equals(get(candidate, "c")) && key.equals(get(candidate, "a"));
        }

        private Class<?> type(String name) throws ClassNotFoundException {
            return Class.forName(name, false, loader);
        }
    }
}
