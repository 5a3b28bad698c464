/*
 * Loads a class from an embedded Base64 dex payload through an in-memory dex loader whose parent
 * is the caller's class loader, and caches the result per parent loader. The cache holds loaders
 * weakly and classes through weak references, so the cache keeps neither alive. type is
 * synchronized, so concurrent callers for the same loader share one load.
 */
package io.github.obnoza.hook;

import android.util.Base64;

import dalvik.system.InMemoryDexClassLoader;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.WeakHashMap;

final class NativeLogBridge132 {
    /**
     * Decoded with NO_WRAP on every cache miss and passed to the dex loader without any check.
     */
    private static final String DEX = "ZGV4CjAzOAABrex0e+BsYLwFBzqSXPYEdZ2Xu3t2TeX0AwAAcAAAAHhWNBIAAAAAAAAAAGADAAARAAAAcAAAAAkAAAC0AAAABAAAANgAAAABAAAACAEAAAQAAAAQAQAAAQAAADABAACkAgAAUAEAALoBAADCAQAAxgEAAMwBAADUAQAA3AEAAOUBAAAgAgAANAIAAFsCAAB3AgAAegIAAH4CAACTAgAAnQIAAKgCAACwAgAAAwAAAAQAAAAFAAAABgAAAAcAAAAIAAAACQAAAAoAAAAMAAAAAQAAAAIAAACgAQAAAgAAAAQAAACoAQAACgAAAAcAAAAAAAAACwAAAAcAAAC0AQAAAwAFAA0AAAADAAMAAAAAAAMAAAAOAAAABAACAAAAAAAFAAEADwAAAAMAAAARAAAABAAAAJgBAAD/////AAAAAE8DAAAAAAAABAACAAQAAAAAAAAADgAAAFQgAAASASQQCAADAAwDckADACAxDAMfAwIAEQMCAAIAAQAAAAAAAAAGAAAAcBACAAAAWwEAAA4AAQAAAAEAAAABAAAAAAAAAAMAAAAEAAYACAAAAAEAAAAFAAY8aW5pdD4AAkxMAARMTExMAAZMZWkvTDsABkxlaS9NOwAHTGVpL2cwOwA5TGlvL2dpdGh1Yi9haWN5YnJpZGdlL25hdGl2ZWJyaWRnZS9IdHRwTG9nSW50ZXJjZXB0b3IxMzI7ABJMamF2YS9sYW5nL09iamVjdDsAJUxqYXZhL2xhbmcvcmVmbGVjdC9JbnZvY2F0aW9uSGFuZGxlcjsAGkxqYXZhL2xhbmcvcmVmbGVjdC9NZXRob2Q7AAFWAAJWTAATW0xqYXZhL2xhbmcvT2JqZWN0OwAIY2FsbGJhY2sACWludGVyY2VwdAAGaW52b2tlAJwBfn5EOHsiYmFja2VuZCI6ImRleCIsImNvbXBpbGF0aW9uLW1vZGUiOiJkZWJ1ZyIsImhhcy1jaGVja3N1bXMiOmZhbHNlLCJtaW4tYXBpIjoyNiwic2hhLTEiOiIwODRhODkxMjZhZTA1OTZjNTk5MTQzZGY1N2E2NTQ2NDZhZjI4MzEzIiwidmVyc2lvbiI6IjkuMi40LWRldiJ9AAABAQEAEgCBgAT8AgER0AIADAAAAAAAAAABAAAAAAAAAAEAAAARAAAAcAAAAAIAAAAJAAAAtAAAAAMAAAAEAAAA2AAAAAQAAAABAAAACAEAAAUAAAAEAAAAEAEAAAYAAAABAAAAMAEAAAEgAAACAAAAUAEAAAEQAAAEAAAAmAEAAAIgAAARAAAAugEAAAAgAAABAAAATwMAAAAQAAABAAAAYAMAAA==";

    /**
     * Keys are weak, so an entry goes away once its loader is collected. Values must also be weak:
     * the loaded class refers to its own loader, whose parent is the key, so a strong value would
     * keep the key reachable.
     */
    private static final WeakHashMap<ClassLoader, WeakReference<Class<?>>> CACHE = new WeakHashMap<>();

    private NativeLogBridge132() {
    }

    // Loads the bundled interceptor class once per class loader.
    static synchronized Class<?> type(ClassLoader loader) throws ClassNotFoundException {
        WeakReference<Class<?>> cached = CACHE.get(loader);
        Class<?> type = cached == null ? null : cached.get();
        // A cleared weak reference reads as null here, so the dex is loaded again instead of the
        // call failing.
        if (type != null) return type;
        ByteBuffer dex = ByteBuffer.wrap(Base64.decode(DEX, Base64.NO_WRAP));
        // Each miss creates a new loader, so the same parent can receive distinct Class objects
        // over time. If loadClass throws, nothing is cached.
        type = new InMemoryDexClassLoader(dex, loader).loadClass("io.github.aicybridge.nativebridge.HttpLogInterceptor132");
        CACHE.put(loader, new WeakReference<>(type));
        return type;
    }
}
