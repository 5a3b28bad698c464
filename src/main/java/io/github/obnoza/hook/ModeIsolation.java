/*
 * Tells custom-API sessions by a metadata marker; null or unmarked metadata counts as not owned.
 * The provider channel shows only for marked sessions and the local channel only for unmarked
 * ones; others always show.
 */
package io.github.obnoza.hook;

import java.util.Map;

final class ModeIsolation {
    static final String PROVIDER = "io.github.mqmqgo.obnoza.custom_api";
    static final String LEGACY_CHANNEL = "aicy_openai_bridge";
    static final String METADATA_KEY = "aicy_bridge_mode";

    private ModeIsolation() {}

    static boolean ownsSession(Map<?, ?> metadata) {
        return metadata != null && PROVIDER.equals(metadata.get(METADATA_KEY));
    }

    static boolean visible(String channelId, Map<?, ?> metadata) {
        if (PROVIDER.equals(channelId)) return ownsSession(metadata);
        if ("local".equals(channelId)) return !ownsSession(metadata);
        return true;
    }
}
