/*
 * Stand-in for the libxposed API's module base class (io.github.libxposed.api). A module extends
 * it; here it records each hook the module places, with its id, exception mode and interceptor, so
 * that whoever plays the framework (a test, or a run under this stand-in) can fire a recorded hook
 * as the hooked member's caller would. A chain's proceed calls the hooked member for real.
 */
package io.github.libxposed.api;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    /** The API level whose members this stand-in provides. */
    public static final int API_VERSION = 102;

    private final List<Hook> hooks = Collections.synchronizedList(new ArrayList<>());

    @Override
    public int getApiVersion() {
        return API_VERSION;
    }

    @Override
    public HookBuilder hook(Executable member) {
        return new Hook(member);
    }

    @Override
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    /** The hooks placed so far, in the order their interceptors were set. */
    public List<Hook> hooks() {
        synchronized (hooks) {
            return new ArrayList<>(hooks);
        }
    }

    public final class Hook implements HookBuilder {
        public final Executable member;
        private String id;
        private ExceptionMode mode = ExceptionMode.DEFAULT;
        private Hooker hooker;

        private Hook(Executable member) {
            this.member = member;
        }

        public String id() {
            return id;
        }

        @Override
        public HookBuilder setId(String id) {
            this.id = id;
            return this;
        }

        @Override
        public HookBuilder setExceptionMode(ExceptionMode mode) {
            this.mode = mode;
            return this;
        }

        @Override
        public void intercept(Hooker hooker) {
            this.hooker = hooker;
            hooks.add(this);
        }

        /**
         * Calls the hooked member through its interceptor, as the framework does when the host
         * calls it. thisObject is ignored for a constructor, whose proceed makes the instance.
         */
        public Object fire(Object thisObject, Object... args) throws Throwable {
            CallChain chain = new CallChain(thisObject, args);
            try {
                return hooker.intercept(chain);
            } catch (Throwable error) {
                if (mode == ExceptionMode.PASSTHROUGH || chain.proceeded) throw error;
                log(Log.ERROR, "XposedStandIn", "Hooker " + id + " failed: " + error);
                return chain.proceed();
            }
        }

        private final class CallChain implements Chain {
            private Object thisObject;
            private final Object[] args;
            private boolean proceeded;

            CallChain(Object thisObject, Object[] args) {
                this.thisObject = thisObject;
                this.args = args;
            }

            @Override
            public Object getThisObject() {
                return thisObject;
            }

            @Override
            public List<Object> getArgs() {
                return Collections.unmodifiableList(Arrays.asList(args));
            }

            @Override
            public Object getArg(int index) {
                return args[index];
            }

            @Override
            public Object proceed() throws Throwable {
                return proceed(args);
            }

            @Override
            public Object proceed(Object[] values) throws Throwable {
                proceeded = true;
                try {
                    if (member instanceof Method) {
                        Method method = (Method) member;
                        method.setAccessible(true);
                        return method.invoke(thisObject, values);
                    }
                    Constructor<?> constructor = (Constructor<?>) member;
                    constructor.setAccessible(true);
                    thisObject = constructor.newInstance(values);
                    return null;
                } catch (InvocationTargetException error) {
                    throw error.getCause();
                }
            }
        }
    }
}
