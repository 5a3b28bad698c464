/*
 * Rewrites host route metadata for the custom mode. custom copies a route's eight fields in order
 * and tags a copied metadata map with the custom mode id. restoreMetadata maps this module's
 * legacy channel value to the host's channel for MAIN or FLOATING routes.
 */
package io.github.obnoza.hook;

import java.util.LinkedHashMap;
import java.util.Map;

final class SessionRouteArguments {
    private SessionRouteArguments() {
    }

    static Object[] custom(Object route) throws ReflectiveOperationException {
        Object[] args = new Object[8];
        // The map is copied so the route's own metadata is never changed; the tag overwrites any
        // existing value under the same key.
        Map<Object, Object> metadata = new LinkedHashMap<>((Map<?, ?>) NativeModeApi.get(route, "e"));
        metadata.put(ModeIsolation.METADATA_KEY, ModeIsolation.PROVIDER);
        args[0] = NativeModeApi.get(route, "a");
        args[1] = NativeModeApi.get(route, "b");
        args[2] = NativeModeApi.get(route, "c");
        args[3] = NativeModeApi.get(route, "d");
        args[4] = metadata;
        args[5] = NativeModeApi.get(route, "f");
        args[6] = NativeModeApi.get(route, "g");
        args[7] = NativeModeApi.get(route, "h");
        return args;
    }

    /**
     * The same instance is returned when nothing changes, because callers compare by identity. For
     * example, route "MAIN" with channel "aicy_openai_bridge" returns a copy with channel
     * "phone_chat", while any other route returns the input map.
     */
    static Map<?, ?> restoreMetadata(String route, Map<?, ?> metadata) {
        if (!ModeIsolation.ownsSession(metadata)
                || !ModeIsolation.LEGACY_CHANNEL.equals(metadata.get("channel"))) {
            return metadata;
        }
        String channel = "MAIN".equals(route) ? "phone_chat"
                : "FLOATING".equals(route) ? "floating" : null;
        if (channel == null) {
            return metadata;
        }
        Map<Object, Object> restored = new LinkedHashMap<>(metadata);
        restored.put("channel", channel);
        return restored;
    }
}
