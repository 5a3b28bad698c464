/*
 * Stand-in for the libxposed API (io.github.libxposed.api), which no registry here serves; on a
 * device the Xposed framework provides these classes. Only the members the module calls: the hook
 * builder with its id, exception mode and interceptor, and the chain an interceptor receives.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    /** What happens to a throwable that leaves an interceptor. */
    enum ExceptionMode {
        /** The framework logs it and runs the hooked member as if there were no hook. */
        DEFAULT,
        /** It reaches the caller of the hooked member. */
        PASSTHROUGH
    }

    int getApiVersion();

    HookBuilder hook(Executable member);

    void log(int priority, String tag, String message);

    interface HookBuilder {
        HookBuilder setId(String id);

        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One call of a hooked member, as the interceptor sees it. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object getArg(int index);

        /** Runs the hooked member with the arguments it was called with. */
        Object proceed() throws Throwable;

        /** Runs the hooked member with other arguments. */
        Object proceed(Object[] args) throws Throwable;
    }
}
