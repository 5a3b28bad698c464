package io.github.obnoza;

public final class BuildConfig {
    public static final String APPLICATION_ID = "io.github.exampledev.obnoza";
    public static final String TARGET_PACKAGE = "com.meizu.voiceassistant";
    public static final String TARGET_CERT_SHA256 = "94153299d67ab1b37a39ed5fe17e893df87084fb129077be51863bcbd9132336";
    public static final String VERSION_NAME = "0.5.4";
    public static final int VERSION_CODE = 14;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
