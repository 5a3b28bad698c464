/*
 * Redirects model traffic for marked custom-API sessions to the configured endpoint, key and
 * model. A hook on runtime creation opens creatingRuntime for marked sessions. While it is open,
 * hooks on the binding, agent engine and several consumer constructors swap their client arguments
 * for ones backed by a replacement router built here. That router's delegate call opens
 * creatingClient, during which the config constructor gets the custom settings and is recorded.
 * Then the body hook can sanitize those requests and the toString hooks can hide those objects.
 */
package io.github.obnoza.hook;

import io.github.obnoza.CallLogReporter;
import io.github.obnoza.core.ChatRequestSanitizer;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class NativeAgentRouting {
    private static final String ROUTING = "com.flyme.agentos.llm.impl.routing.";

    private final XposedModule module;
    private final NativeModeApi api;
    private final String endpoint;
    private final String key;
    private final String model;
    private final CallLogReporter logs;
    private final boolean enabled;
    /**
     * Read through isActive by the hooks below and opened around host calls through during.
     */
    private final DelegateScope creatingRuntime = new DelegateScope();
    private final DelegateScope creatingClient = new DelegateScope();
    /**
     * Map host routers and host clients to their replacements so each is built once, and the weak
     * keys do not keep host objects alive. Both maps are touched only inside the synchronized
     * methods.
     */
    private final Map<Object, Object> routers = new WeakHashMap<>();
    private final Map<Object, Object> clients = new WeakHashMap<>();
    /**
     * Identity sets of objects created or recorded here, so hooks tell them apart from host
     * objects regardless of equals. They are wrapped as synchronized because hooks read them
     * outside the synchronized methods.
     */
    private final Set<Object> ownedRouters =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private final Set<Object> ownedProfiles =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private final Set<Object> ownedConfigs =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * Set only at the end of install. Until then the runtime hook rejects marked sessions, since
     * the later hooks may not exist yet.
     */
    private volatile boolean active;

    NativeAgentRouting(XposedModule module, NativeModeApi api, String endpoint,
            String key, String model, CallLogReporter logs, boolean enabled) {
        this.module = module;
        this.api = api;
        this.endpoint = endpoint;
        this.key = key;
        this.model = model;
        this.logs = logs;
        this.enabled = enabled;
    }

    /**
     * Most types and members are resolved before the first hook. If install throws, active stays
     * false and marked sessions fail with an error instead of running half-routed.
     */
    void install() throws Throwable {
        NativeHttpClients.verifyStreaming(api.loader, api.release);
        Class<?> sessionConfig = api.type(api.release.sessionConfig);
        Class<?> binding = api.type(ROUTING + "k");
        Class<?> routerType = api.type(ROUTING + "l");
        Class<?> openAiConfig = api.type("com.flyme.agentos.llm.impl.openai.k");
        Method koin = api.type("com.flyme.agentos.agent.domain.di.g")
                .getDeclaredMethod("invoke", Object.class, Object.class);
        Constructor<?> bindConstructor = binding.getDeclaredConstructor(routerType);
        // onlyConstructor needs exactly one constructor of the given arity, so a missing or
        // ambiguous match aborts install.
        Constructor<?> engine = onlyConstructor(
                api.type("com.flyme.agentos.agent.core.loop.P"), 35);
        Constructor<?> config = onlyConstructor(openAiConfig, 7);
        Method body = api.type("G9.c").getDeclaredMethod("M",
                OutputStream.class, api.type("c7.i"), boolean.class);
        Class<?> profile = api.type("F6.K");
        Class<?> delegateOwner = api.type(ROUTING
                + "LlmBindings$LlmClientBinding$delegateSlot$2");

        module.hook(koin).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                .setId("obnoza.mode.runtime.scope").intercept(chain -> {
                    // Argument 1 must be a session configuration whose field e holds the marker.
                    // Every other call runs unchanged.
                    Object configuration = chain.getArg(1);
                    if (!sessionConfig.isInstance(configuration)
                            || !ModeIsolation.ownsSession(
                            (Map<?, ?>) NativeModeApi.get(configuration, "e"))) {
                        return chain.proceed();
                    }
                    if (!active) throw api.error("自定义 API 适配尚未加载完成");
                    return creatingRuntime.during(chain::proceed);
                });
        module.hook(bindConstructor).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                .setId("obnoza.mode.client.binding").intercept(chain -> {
                    if (!creatingRuntime.isActive()) return chain.proceed();
                    // A binding whose router is already a replacement passes through, so nothing
                    // is wrapped twice. Otherwise the constructor receives a new routerType object
                    // built by ownBinding around the replacement router.
                    Object router = NativeModeApi.get(chain.getArg(0), "e");
                    if (ownedRouters.contains(router)) return chain.proceed();
                    return chain.proceed(new Object[]{ownBinding(chain.getArg(0))});
                });
        module.hook(engine).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                .setId("obnoza.mode.agent.client").intercept(chain -> {
                    if (!creatingRuntime.isActive()) return chain.proceed();
                    Object[] args = chain.getArgs().toArray();
                    // ownClient throws unless argument 0 is a binding instance, so an unexpected
                    // client type fails the engine's construction.
                    args[0] = ownClient(args[0]);
                    return chain.proceed(args);
                });
        // For each listed class, every constructor taking a binding or Z6.f parameter is hooked,
        // with the matching indexes captured per constructor. The parameter count in the id keeps
        // overloads distinct.
        for (String name : new String[]{
                "com.flyme.agentos.agent.core.context.compression.k",
                "com.flyme.agentos.agent.core.loop.assembly.d",
                "com.flyme.agentos.agent.domain.memory.M1",
                "com.flyme.agentos.agent.domain.memory.S0",
                "com.flyme.agentos.agent.domain.memory.d1",
                "com.flyme.agentos.session.title.a"}) {
            for (Constructor<?> ctor : api.type(name).getDeclaredConstructors()) {
                Class<?>[] parameters = ctor.getParameterTypes();
                List<Integer> clientIndexes = new ArrayList<>();
                for (int index = 0; index < parameters.length; index++) {
                    Class<?> parameter = parameters[index];
                    if (parameter == binding || parameter.getName().equals("Z6.f")) {
                        clientIndexes.add(index);
                    }
                }
                if (clientIndexes.isEmpty()) continue;
                module.hook(ctor).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                        .setId("obnoza.mode.consumer." + name + "." + parameters.length)
                        .intercept(chain -> {
                            if (!creatingRuntime.isActive()) return chain.proceed();
                            Object[] args = chain.getArgs().toArray();
                            for (int index : clientIndexes) {
                                // Null clients stay null.
                                if (args[index] != null) args[index] = ownClient(args[index]);
                            }
                            return chain.proceed(args);
                        });
            }
        }
        for (Method method : delegateOwner.getDeclaredMethods()) {
            if (method.getName().equals("invoke") && method.getParameterCount() == 0) {
                module.hook(method).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                        .setId("obnoza.mode.delegate." + method.getReturnType().getName())
                        .intercept(chain -> {
                            // Only delegates whose receiver's router is a replacement are
                            // affected. They fail while enabled is false; otherwise they run
                            // inside creatingClient so the config hook rewrites what they build.
                            Object receiver = NativeModeApi.get(chain.getThisObject(), "receiver");
                            if (!ownedRouters.contains(NativeModeApi.get(receiver, "e"))) {
                                return chain.proceed();
                            }
                            if (!enabled) {
                                throw api.error("自定义 API 未启用，请先在模块中保存并启用渠道");
                            }
                            return creatingClient.during(chain::proceed);
                        });
            }
        }
        module.hook(config).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                .setId("obnoza.mode.api.model").intercept(chain -> {
                    if (!creatingClient.isActive()) return chain.proceed();
                    Object[] args = chain.getArgs().toArray();
                    // Positions 0, 1, 2 and 4 receive key, model, endpoint and a fixed provider
                    // string. The instance is recorded after proceed, so body and toString hooks
                    // recognize it.
                    args[0] = key;
                    args[1] = model;
                    args[2] = endpoint;
                    args[4] = "openai-compatible";
                    Object result = chain.proceed(args);
                    ownedConfigs.add(chain.getThisObject());
                    return result;
                });
        module.hook(body).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                .setId("obnoza.mode.api.body").intercept(chain -> {
                    Object owner = NativeModeApi.get(chain.getThisObject(), "b");
                    // Field b of the writer's receiver is compared with the recorded configs;
                    // writes for any other config go straight to the real stream.
                    if (!ownedConfigs.contains(owner)) return chain.proceed();
                    // Buffer the serialized request, then write the sanitized form to the real stream
                    Object[] args = chain.getArgs().toArray();
                    OutputStream originalOutput = (OutputStream) args[0];
                    BoundedBuffer buffered = new BoundedBuffer();
                    args[0] = buffered;
                    Object result = chain.proceed(args);
                    // If the buffer overflows or the text is not a JSON object, the exception
                    // leaves before anything reaches originalOutput. Argument 2 is the same flag
                    // the host writer got and is forwarded to sanitize.
                    JSONObject request = new JSONObject(new String(buffered.toByteArray(),
                            StandardCharsets.UTF_8));
                    originalOutput.write(ChatRequestSanitizer
                            .sanitize(request, model, (boolean) args[2]).toString()
                            .getBytes(StandardCharsets.UTF_8));
                    return result;
                });
        // Both redaction hooks replace toString only for recorded instances, keeping their
        // settings out of string output.
        module.hook(openAiConfig.getDeclaredMethod("toString"))
                .setId("obnoza.mode.redact.config").intercept(chain ->
                        ownedConfigs.contains(chain.getThisObject())
                                ? "CustomApiConfig(<private settings>)"
                                : chain.proceed());
        module.hook(profile.getDeclaredMethod("toString"))
                .setId("obnoza.mode.redact.profile").intercept(chain ->
                        ownedProfiles.contains(chain.getThisObject())
                                ? "CustomApiProfile(<private settings>)"
                                : chain.proceed());
        active = true;
    }

    /**
     * Returns a client whose binding routes through a replacement router. An already-owned client
     * returns unchanged. Others are resolved once per host client, taking field d of the object
     * ownBinding builds from field a. Shared locking with ownBinding means concurrent callers
     * build only one replacement.
     */
    synchronized Object ownClient(Object client) throws Throwable {
        if (!api.type(ROUTING + "k").isInstance(client)) {
            throw api.error("本地 Agent 模型接口与适配版本不一致");
        }
        Object binding = NativeModeApi.get(client, "a");
        if (ownedRouters.contains(NativeModeApi.get(binding, "e"))) return client;
        Object owned = clients.get(client);
        if (owned == null) {
            owned = NativeModeApi.get(ownBinding(binding), "d");
            clients.put(client, owned);
        }
        return owned;
    }

    /**
     * Once per host router, builds a replacement of type ROUTING + "m". Every profile value is
     * rebuilt for the custom endpoint and key, the level values are copied, and a new HTTP client
     * and streaming factory are attached, reusing the router's field j. Each call returns a fresh
     * routerType object with the source's fields a and b.
     */
    private synchronized Object ownBinding(Object source) throws Throwable {
        Object router = NativeModeApi.get(source, "e");
        if (ownedRouters.contains(router)) return source;
        Object owned = routers.get(router);
        if (owned == null) {
            Object selection = NativeModeApi.get(router, "c");
            Map<?, ?> profiles = (Map<?, ?>) NativeModeApi.get(selection, "d");
            Map<?, ?> levels = (Map<?, ?>) NativeModeApi.get(selection, "e");
            List<Object> replacements = new ArrayList<>();
            for (Object item : profiles.values()) {
                Object replacement = api.make("F6.K",
                        BindingProfileArguments.forEndpoint(item, endpoint, key));
                replacements.add(replacement);
                // Recorded so the profile toString hook redacts them.
                ownedProfiles.add(replacement);
            }
            Object replacementSelection = api.make("F6.Q",
                    replacements, new ArrayList<>(levels.values()));
            Object client = NativeHttpClients.create(api.loader, api.release, logs);
            try {
                // The factory's first argument is forwarded to createStreaming together with logs.
                Object streamFactory = api.bridge.callback(1, (proxy, method, arguments) ->
                        NativeHttpClients.createStreaming(api.loader, api.release, arguments[0], logs));
                owned = api.make(ROUTING + "m", replacementSelection, client,
                        streamFactory, null, NativeModeApi.get(router, "j"));
                ownedRouters.add(owned);
                routers.put(router, owned);
            } catch (Throwable error) {
                NativeHttpClients.close(client);
                throw error;
            }
        }
        return api.make(ROUTING + "l", owned,
                NativeModeApi.get(source, "a"), NativeModeApi.get(source, "b"));
    }

    /**
     * Rebuilds the object from fields b, c and d, with field a swapped through ownClient.
     */
    Object copyTitle(Object source) throws Throwable {
        return api.make("com.flyme.agentos.session.title.a",
                ownClient(NativeModeApi.get(source, "a")),
                NativeModeApi.get(source, "b"), NativeModeApi.get(source, "c"),
                NativeModeApi.get(source, "d"));
    }

    /**
     * Returns the single declared constructor with exactly parameterCount parameters, made
     * accessible. With none it throws with the owner's name; with two or more it throws as
     * ambiguous.
     */
    static Constructor<?> onlyConstructor(Class<?> owner, int parameterCount)
            throws NoSuchMethodException {
        Constructor<?> match = null;
        for (Constructor<?> constructor : owner.getDeclaredConstructors()) {
            if (constructor.getParameterCount() != parameterCount) continue;
            if (match != null) throw new NoSuchMethodException("Ambiguous native constructor");
            match = constructor;
        }
        if (match == null) throw new NoSuchMethodException(owner.getName());
        match.setAccessible(true);
        return match;
    }

    /**
     * Caps buffered bytes at 32 << 20 = 33,554,432. The bulk check compares length with the space
     * left instead of adding count + length, so the sum cannot overflow. Example: at count
     * 33,554,400, a 40-byte write exceeds the 32 bytes left and throws.
     */
    private static final class BoundedBuffer extends ByteArrayOutputStream {
        @Override public synchronized void write(int value) {
            if (count >= 32 << 20) throw new IllegalStateException("Request exceeds limit");
            super.write(value);
        }

        @Override public synchronized void write(byte[] value, int offset, int length) {
            if (length > (32 << 20) - count) throw new IllegalStateException("Request exceeds limit");
            super.write(value, offset, length);
        }
    }
}
