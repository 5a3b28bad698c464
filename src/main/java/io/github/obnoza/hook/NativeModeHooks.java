/*
 * Adds a custom API work mode to the host agent app by hooking its mode registry, mode picker,
 * session descriptor, configuration action and session history through reflection. The constructor
 * reads the module config once and builds either live routing to the configured endpoint or
 * routing given a placeholder endpoint and a false flag. Every hook checks the volatile active
 * flag, which is set only as the last step of install, so hooks registered before a later failure
 * do nothing. The descriptor hooks capture a constructor-argument template that the lazily built
 * backend later clones. That build runs on a single daemon worker when the host asks the
 * registered provider for a backend.
 */
package io.github.obnoza.hook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import io.github.obnoza.BuildConfig;
import io.github.obnoza.CallLogReporter;
import io.github.obnoza.core.OpenAiClient;
import io.github.libxposed.api.XposedInterface;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class NativeModeHooks {
    private final BridgeModule module;
    private final Context context;
    private final NativeModeApi api;
    /**
     * Per-thread route string, set only while a history list or load call is running, so the
     * visibility hook beneath it on the same thread knows which route's records to keep; null
     * outside those calls.
     */
    private final ThreadLocal<String> recordProvider = new ThreadLocal<>();
    /**
     * True only when the config is enabled and OpenAiClient.Config accepted its values; it picks
     * live or placeholder routing, the model shown in the picker, the status text, and whether
     * backend() can succeed.
     */
    private final boolean ready;
    private final NativeAgentRouting routing;
    /**
     * Holds at most one thread and queues up to 16 tasks; because the core size is 0, the thread
     * exits after 30 idle seconds.
     */
    private final ThreadPoolExecutor worker;
    /**
     * Volatile because hooks run on host threads; false until install has registered every hook.
     */
    private volatile boolean active;
    /**
     * The 13 session descriptor constructor arguments of a local route, captured by a hook;
     * backend() clones it, so the snapshot stays unchanged.
     */
    private volatile Object[] template;
    /**
     * Cached descriptor, read and written only inside synchronized backend().
     */
    private Object backend;

    private NativeModeHooks(BridgeModule module, Context context, ClassLoader classLoader, AicyRelease release)
            throws Throwable {
        this.module = module;
        this.context = context;
        api = new NativeModeApi(classLoader, release);
        Bundle config = BridgeModule.readConfig(context);
        OpenAiClient.Config value = null;
        // When the config is disabled or Config rejects the values (the exception is dropped),
        // value stays null and ready ends false.
        if (config.getBoolean("enabled", false)) {
            try {
                value = new OpenAiClient.Config(config.getString("base_url", ""),
                        config.getString("api_key", ""), config.getString("model", ""));
            } catch (Exception ignored) {
            }
        }
        ready = value != null;
        if (ready) {
            String root = value.endpoint.toString().substring(0,
                    value.endpoint.toString().length() - "/chat/completions".length());
            routing = new NativeAgentRouting(module, api, root, config.getString("api_key", ""), value.model,
                    new CallLogReporter(context, root, value.model, config.getString("api_key", "")), true);
        } else {
            // The .invalid host is a reserved name that does not resolve, and the last argument is
            // false.
            routing = new NativeAgentRouting(module, api, "https://disabled.invalid/v1", "", "disabled",
                    new CallLogReporter(context, "https://disabled.invalid/v1", "disabled", ""), false);
        }
        // The thread is a daemon, so a pending mode build never keeps the process alive.
        worker = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), task -> {
            Thread thread = new Thread(task, "ObnoZa-ModeInit");
            thread.setDaemon(true);
            return thread;
        });
    }

    static void install(BridgeModule module, Context context, ClassLoader classLoader, AicyRelease release)
            throws Throwable {
        new NativeModeHooks(module, context, classLoader, release).install();
    }

    private void install() throws Throwable {
        // All of these lookups run before any hook is registered, so a release whose types or
        // arities differ fails here with nothing hooked.
        Constructor<?> registry = NativeAgentRouting.onlyConstructor(api.type(api.release.modeRegistry), 6);
        Class<?> handler = api.type("com.flyme.agentos.app.phone.workmode.h");
        Constructor<?> picker = NativeAgentRouting.onlyConstructor(handler, 5);
        Class<?> backendSession = api.type("com.flyme.agentos.backend.L0");
        Constructor<?> session = NativeAgentRouting.onlyConstructor(backendSession, 13);
        Method configure = api.type("com.flyme.agentos.app.phone.workmode.viewmodel.a").getDeclaredMethod(
                "j", String.class, String.class, api.type("kotlin.coroutines.jvm.internal.ContinuationImpl"));
        Method authorization = api.type("com.flyme.agentos.app.phone.workmode.di.WorkModeModuleKt$workModeModule$1$4$1")
                .getDeclaredMethod("invoke", Object.class, Object.class);

        installSessionRecords(backendSession);

        // Releases whose channel label has a stop flag get false through the label constructor in
        // partner() instead of this hook.
        if (!api.release.channelHasStopFlag) {
            installStopPolicy(handler);
        }
        routing.install();
        // While active, authorization for the custom mode id returns api.unit without running the
        // original; every other id proceeds.
        module.hook(authorization).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                .setId("obnoza.mode.local.authorization").intercept(chain ->
                        active && ModeIsolation.PROVIDER.equals(chain.getArg(0))
                                ? api.unit : chain.proceed());
        // The original constructor runs first, so a failing construction captures nothing. Each
        // later local, non-custom descriptor overwrites template, so the newest one wins.
        module.hook(session).setId("obnoza.mode.local.template").intercept(chain -> {
            Object result = chain.proceed();
            if (!active) {
                return result;
            }
            try {
                Object route = chain.getArg(7);
                if ("local".equals(NativeModeApi.get(route, "a"))
                        && !ModeIsolation.PROVIDER.equals(NativeModeApi.get(route, "b"))) {
                    template = chain.getArgs().toArray();
                }
            } catch (Throwable error) {
                diagnostic(error);
            }
            return result;
        });
        // Fallback for descriptors built before the constructor hook existed: it runs only while
        // template is still null and rebuilds the 13 arguments from the instance. The order must
        // match the constructor's, because backend() replaces indices 2, 4, 6, 7 and 11 by
        // position.
        module.hook(backendSession.getDeclaredMethod("getDescriptor"))
                .setId("obnoza.mode.local.existing").intercept(chain -> {
            Object result = chain.proceed();
            if (!active || template != null) {
                return result;
            }
            try {
                Object self = chain.getThisObject();
                Object route = NativeModeApi.get(result, "a");
                if ("local".equals(NativeModeApi.get(route, "a"))
                        && !ModeIsolation.PROVIDER.equals(NativeModeApi.get(route, "b"))) {
                    Object[] args = new Object[13];
                    Map<?, ?> map = (Map<?, ?>) NativeModeApi.get(self, "k");
                    Class<?> sessionType = api.type("com.flyme.agentos.session.SessionType");
                    args[0] = NativeModeApi.get(self, "a");
                    args[1] = NativeModeApi.get(self, "b");
                    args[2] = NativeModeApi.get(self, "c");
                    args[3] = NativeModeApi.get(self, "d");
                    // Slots 4 and 11 come from the map under the MAIN and FLOATING session type
                    // constants.
                    args[4] = map.get(sessionType.getField("MAIN").get(null));
                    args[5] = NativeModeApi.get(self, "e");
                    args[6] = NativeModeApi.get(self, "f");
                    args[7] = route;
                    args[8] = NativeModeApi.get(self, "g");
                    args[9] = NativeModeApi.get(self, "h");
                    args[10] = NativeModeApi.get(self, "i");
                    args[11] = map.get(sessionType.getField("FLOATING").get(null));
                    args[12] = NativeModeApi.get(self, "j");
                    template = args;
                }
            } catch (Throwable error) {
                diagnostic(error);
            }
            return result;
        });
        // After the registry constructor runs, a registry map that lacks api.pair is replaced by
        // an order-keeping copy that also maps it to a new provider. The containsKey check stops a
        // second entry being added.
        module.hook(registry).setId("obnoza.mode.registry").intercept(chain -> {
            Object result = chain.proceed();
            if (!active) {
                return result;
            }
            try {
                @SuppressWarnings("unchecked")
                Map<Object, Object> current = (Map<Object, Object>) NativeModeApi.get(chain.getThisObject(), "e");
                if (!current.containsKey(api.pair)) {
                    Map<Object, Object> replacement = new LinkedHashMap<>(current);
                    replacement.put(api.pair, provider());
                    NativeModeApi.set(chain.getThisObject(), "e", replacement);
                }
            } catch (Throwable error) {
                diagnostic(error);
            }
            return result;
        });
        // The picker gets the custom entry only when the registry passed as argument 3 already
        // holds api.pair, so the entry never appears without a provider behind it.
        module.hook(picker).setId("obnoza.mode.picker.entry").intercept(chain -> {
            Object result = chain.proceed();
            if (!active) {
                return result;
            }
            try {
                Object self = chain.getThisObject();
                @SuppressWarnings("unchecked")
                Map<Object, Object> probe = (Map<Object, Object>) NativeModeApi.get(chain.getArg(3), "e");
                if (probe.containsKey(api.pair)) {
                    List<?> current = (List<?>) NativeModeApi.get(self, "a");
                    boolean present = false;
                    // The scan does not stop early; present turns true once any entry carries the
                    // custom mode id, and that prevents a duplicate.
                    for (Object candidate : current) {
                        present = present || ModeIsolation.PROVIDER
                                .equals(NativeModeApi.get(candidate, "a"));
                    }
                    if (!present) {
                        List<Object> replacement = new ArrayList<>(current);
                        replacement.add(partner());
                        NativeModeApi.set(self, "a", replacement);
                        // Both fields receive the same new list, and the status is reported only
                        // when an entry was actually added.
                        NativeModeApi.set(self, "g", replacement);
                        BridgeModule.reportStatus(context, "custom_mode_available");
                    }
                }
            } catch (Throwable error) {
                diagnostic(error);
            }
            return result;
        });
        // Only when the custom mode is not ready does its "openai" configure action open the
        // module's settings screen and return api.unit in place of the original. Once ready, or
        // for any other mode, the original runs.
        module.hook(configure).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                .setId("obnoza.mode.configure.entry").intercept(chain -> {
            if (!active || ready || !ModeIsolation.PROVIDER.equals(chain.getArg(0))
                    || !"openai".equals(chain.getArg(1))) {
                return chain.proceed();
            }
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-Activity
            // context.
            Intent intent = new Intent().setComponent(new ComponentName(BuildConfig.APPLICATION_ID,
                    "io.github.obnoza.SettingsActivity")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // A failed launch is only logged, and the original configure action still does not
                // run.
                context.startActivity(intent);
            } catch (RuntimeException error) {
                diagnostic(error);
            }
            return api.unit;
        });
        // Every overload named b with 10 parameters whose first two are String gets hooked; if
        // none matches, no status hook is added and no error is raised.
        Class<?> view = api.type("com.flyme.agentos.app.common.ui.components.q");
        for (Method method : view.getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (!method.getName().equals("b") || parameters.length != 10
                    || parameters[0] != String.class || parameters[1] != String.class) {
                continue;
            }
            module.hook(method).setId("obnoza.mode.picker.status").intercept(chain -> {
                // Only a row whose first argument starts with the custom mode label has its second
                // argument replaced: saved-channel text when ready, a tap-to-configure prompt
                // otherwise.
                if (!active || !((String) chain.getArg(0)).startsWith(NativeModeApi.NAME)) {
                    return chain.proceed();
                }
                Object[] args = chain.getArgs().toArray();
                args[1] = ready ? "使用模块中保存的 API 渠道" : "未配置，点击设置";
                return chain.proceed(args);
            });
        }
        active = true;
    }

    /**
     * The return types are checked so that a renamed method fails with NoSuchMethodException
     * instead of hooking the wrong code. While active, the hook reports false for the custom mode
     * label and defers to the original for every other label.
     */
    private void installStopPolicy(Class<?> handler) throws ReflectiveOperationException {
        Method stop = handler.getDeclaredMethod("y");
        Method label = handler.getDeclaredMethod("l");
        if (stop.getReturnType() != boolean.class || label.getReturnType() != String.class) {
            throw new NoSuchMethodException("Unexpected work mode stop policy");
        }
        module.hook(stop).setId("obnoza.mode.local.stop").intercept(chain ->
                active && ModeIsolation.PROVIDER.equals(label.invoke(chain.getThisObject()))
                        ? false : chain.proceed());
    }

    /**
     * The list and load hooks scope recordProvider to the session's route, the visibility hook
     * narrows readable records to that route, and the restore hook rewrites legacy channel
     * metadata before a record is restored.
     */
    private void installSessionRecords(Class<?> backendSession) throws ReflectiveOperationException {
        Class<?> record = api.type("com.flyme.agentos.session.persistence.Q");
        Class<?> continuation = api.type("kotlin.coroutines.jvm.internal.ContinuationImpl");
        Method list = backendSession.getDeclaredMethod(api.release.listHistory,
                api.type(api.release.historyQuery), continuation);
        Method load = backendSession.getDeclaredMethod(api.release.loadRecord,
                api.type("com.flyme.agentos.backend.L"), continuation);
        Method visible = backendSession.getDeclaredMethod(api.release.recordIsReadable, record);
        Method restore = api.type("com.flyme.agentos.session.v").getDeclaredMethod("A", record, continuation);
        for (Method method : new Method[]{list, load}) {
            module.hook(method).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                    .setId("obnoza.mode.history.scope." + method.getName()).intercept(chain -> {
                if (!active) {
                    return chain.proceed();
                }
                // The route string sits three fields deep in the session (l, then a, then a).
                Object route = NativeModeApi.get(NativeModeApi.get(NativeModeApi.get(chain.getThisObject(), "l"), "a"), "a");
                // The previous value is saved and put back so a nested call on the same thread
                // restores the outer scope; remove() runs when there was none, so the thread keeps
                // no stale route.
                String previous = recordProvider.get();
                recordProvider.set((String) route);
                try {
                    return chain.proceed();
                } finally {
                    if (previous == null) {
                        recordProvider.remove();
                    } else {
                        recordProvider.set(previous);
                    }
                }
            });
        }
        // This hook can only narrow the result: a record the original rejects stays hidden, and
        // with no scoped route (null) the result passes through unchanged.
        module.hook(visible).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                .setId("obnoza.mode.history.ownership").intercept(chain -> {
            Object result = chain.proceed();
            String expected = recordProvider.get();
            if (expected == null || !Boolean.TRUE.equals(result)) {
                return result;
            }
            Map<?, ?> metadata = (Map<?, ?>) NativeModeApi.get(chain.getArg(0), "g");
            return ModeIsolation.visible(expected, metadata);
        });
        // restoreMetadata returns the same instance when nothing changes, so the identity check
        // leaves such records to the original. Otherwise the record is rebuilt with its ten fields
        // in order, the rewritten map sits in the seventh position, and the original continuation
        // is kept.
        module.hook(restore).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                .setId("obnoza.mode.history.restore.legacy").intercept(chain -> {
            Object value = chain.getArg(0);
            if (!active || value == null) {
                return chain.proceed();
            }
            Map<?, ?> metadata = (Map<?, ?>) NativeModeApi.get(value, "g");
            Map<?, ?> restored = SessionRouteArguments.restoreMetadata(
                    (String) NativeModeApi.get(value, "b"), metadata);
            if (restored == metadata) {
                return chain.proceed();
            }
            Object[] args = new Object[2];
            args[0] = api.make(record.getName(), NativeModeApi.get(value, "a"), NativeModeApi.get(value, "b"),
                    NativeModeApi.get(value, "c"), NativeModeApi.get(value, "d"), NativeModeApi.get(value, "e"),
                    NativeModeApi.get(value, "f"), restored, NativeModeApi.get(value, "h"),
                    NativeModeApi.get(value, "i"), NativeModeApi.get(value, "j"));
            args[1] = chain.getArg(1);
            return chain.proceed(args);
        });
    }

    /**
     * The token function always answers "device". The fetch callback returns the suspension marker
     * at once and resumes the continuation (its third argument) from the worker, either with the
     * descriptor or with an error. resume runs even when the build fails, so the caller is not
     * left suspended unless resume itself throws.
     */
    private Object provider() throws Throwable {
        Object token = api.function(0, (self, method, values) -> "device");
        Object fetch = api.bridge.callback(3, (self, method, values) -> {
            Object continuation = values[2];
            Object suspended = api.suspended();
            worker.execute(() -> {
                Object value = null;
                Throwable failure = null;
                try {
                    value = backend();
                } catch (Throwable error) {
                    diagnostic(error);
                    failure = api.error("自定义 API 未就绪，请先在模块中保存并启用渠道");
                }
                try {
                    api.resume(continuation, value, failure);
                } catch (Throwable error) {
                    diagnostic(error);
                }
            });
            return suspended;
        });
        return api.make(api.release.providerBinding, token, null, null, fetch);
    }

    /**
     * The model is a channel wrapper with an empty set when ready, otherwise the static field a of
     * r. The entry also gets a read-only plan state, a work backend callback that does nothing but
     * return api.unit, a single-label list, and the management policy built with true, true.
     */
    private Object partner() throws Throwable {
        Object channel = api.make("com.flyme.agentos.backend.t", ModeIsolation.PROVIDER,
                "device");
        Object model = ready
                ? api.make("com.flyme.agentos.backend.p", channel, Collections.emptySet())
                : api.type("com.flyme.agentos.backend.r").getField("a").get(null);
        Object plan = api.readOnly(api.state(model));
        Object workBackend = api.bridge.callback(1, (self, method, values) -> api.unit);
        Object workLabel;
        if (api.release.channelHasStopFlag) {
            workLabel = api.make("com.flyme.agentos.app.phone.workmode.i", "openai", "OpenAI 兼容", false);
        } else {
            workLabel = api.make("com.flyme.agentos.app.phone.workmode.i", "openai", "OpenAI 兼容");
        }
        Object policy = api.make(api.release.managementPolicy, true, true);
        return api.make("com.flyme.agentos.app.phone.workmode.di.f", ModeIsolation.PROVIDER,
                NativeModeApi.NAME, plan, Collections.singletonList(workLabel), workBackend, api.state(false), false,
                policy, null);
    }

    /**
     * The checks run in order: not configured, then cached result, then no template yet. A missing
     * template throws without caching, so a later fetch can succeed once a local descriptor has
     * been seen.
     */
    private synchronized Object backend() throws Throwable {
        if (!ready || routing == null) {
            throw api.error("请先配置并启用自定义 API");
        }
        if (backend != null) {
            return backend;
        }
        if (template == null) {
            throw api.error("本地 Agent 尚未初始化");
        }
        // Cloned so that replacing slots here never changes the captured template.
        Object[] args = template.clone();
        args[2] = routing.copyTitle(args[2]);
        args[4] = session(args[4]);
        args[11] = session(args[11]);
        // Slot 6 is a File; the custom mode gets its own subdirectory under it, and an existing
        // directory is reused.
        File directory = new File((File) args[6], "aicy-openai-bridge");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw api.error("无法创建自定义模式文件目录");
        }
        args[6] = directory;
        args[7] = api.make("com.flyme.agentos.backend.w", "local", ModeIsolation.PROVIDER,
                "device");

        Object descriptor = api.make("com.flyme.agentos.backend.L0", args);
        Object session = NativeModeApi.get(descriptor, "l");
        @SuppressWarnings("unchecked")
        Set<Object> source = (Set<Object>) NativeModeApi.get(session, "d");
        // The capability set is copied, both model-tier selection capabilities are removed, and
        // the session is rebuilt with api.channel and the custom label.
        Set<Object> value = new HashSet<>(source);
        value.remove(api.value("ConversationCapability", "MODEL_TIER_SELECTION"));
        value.remove(api.value("ConversationCapability", "INITIAL_MODEL_TIER_SELECTION"));
        NativeModeApi.set(descriptor, "l", api.make("com.flyme.agentos.backend.x", api.channel,
                NativeModeApi.NAME, NativeModeApi.get(session, "c"), value, NativeModeApi.get(session, "e")));
        // Cached only after every step has succeeded, so a throw anywhere above leaves backend
        // null and the next fetch tries again.
        backend = descriptor;
        return descriptor;
    }

    /**
     * The tagged route arguments are built, the profile call runs with the third argument, and
     * then the release's session config type is constructed from all eight.
     */
    private Object session(Object route) throws Throwable {
        Object[] args = SessionRouteArguments.custom(route);
        api.type("com.flyme.agentos.app.common.profile.a").getDeclaredMethod("a", String.class)
                .invoke(null, args[2]);
        return api.make(api.release.sessionConfig, args);
    }

    /**
     * Only the exception's simple class name is logged, never its message.
     */
    private void diagnostic(Throwable error) {
        BridgeModule.reportStatus(context, "hook_error");
        module.log(Log.ERROR, "ObnoZa", "Mode adapter: " + error.getClass().getSimpleName());
    }

}
