/*
 * A thread-local flag marking code that runs inside the delegate factory, so hooks on the same
 * thread can tell whether they are nested in it.
 */
package io.github.obnoza.hook;

final class DelegateScope {
    private final ThreadLocal<Boolean> creating = new ThreadLocal<>();

    boolean isActive() {
        return Boolean.TRUE.equals(creating.get());
    }

    <T> T during(Call<T> call) throws Throwable {
        // The previous value is restored rather than cleared, so a nested call leaves the outer
        // scope active. When the thread had no value before, the entry is removed instead of kept.
        Boolean previous = creating.get();
        creating.set(Boolean.TRUE);
        try {
            return call.run();
        } finally {
            if (previous == null) {
                creating.remove();
            } else {
                creating.set(previous);
            }
        }
    }

    <T> T profile(T original, Call<T> replacement) throws Throwable {
        // Outside the scope the replacement is never run and the original is returned unchanged.
        return isActive() ? replacement.run() : original;
    }

    interface Call<T> {
        T run() throws Throwable;
    }
}
