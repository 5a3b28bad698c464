/*
 * Lists the supported target releases. Each entry pairs a version name and code with the
 * class-name suffixes and member names that differ between builds, and forVersion selects the
 * entry matching both.
 */
package io.github.obnoza.hook;

enum AicyRelease {
    /**
     * Arguments follow the constructor's order. For example, V13_2_0's "S" becomes the
     * modeRegistry "com.flyme.agentos.app.common.workmode.S".
     */
    V13_2_0("13.2.0", 13002000L,
            "S", "Q", "U", true,
            "G", "L", "L", "T", "I", "d", "f", "z"),
    V13_2_1("13.2.1", 13002001L,
            "T", "S", "V", false,
            "H", "M", "K", "S", "H", "c", "e", "A");

    private final String versionName;
    private final long versionCode;
    final String modeRegistry;
    final String providerBinding;
    final String managementPolicy;
    final String sessionConfig;
    final String historyQuery;
    final String listHistory;
    final String loadRecord;
    final String recordIsReadable;
    final String ktorConfig;
    final String ktorFactory;
    final String backendFailure;
    /**
     * A per-release flag stored as given; it is true only for 13.2.0.
     */
    final boolean channelHasStopFlag;

    AicyRelease(String versionName, long versionCode, String modeRegistrySuffix, String providerBindingSuffix,
            String managementPolicySuffix, boolean channelHasStopFlag, String sessionConfigSuffix,
            String historyQuerySuffix, String listHistory, String loadRecord, String recordIsReadable,
            String ktorConfigSuffix, String ktorFactorySuffix, String backendFailureSuffix) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.modeRegistry = "com.flyme.agentos.app.common.workmode." + modeRegistrySuffix;
        this.providerBinding = "com.flyme.agentos.app.common.workmode." + providerBindingSuffix;
        this.managementPolicy = "com.flyme.agentos.app.common.workmode." + managementPolicySuffix;
        this.sessionConfig = "com.flyme.agentos.session." + sessionConfigSuffix;
        this.historyQuery = "com.flyme.agentos.session." + historyQuerySuffix;
        // Unlike the other strings, these three are kept as bare names with no package prefix.
        this.listHistory = listHistory;
        this.loadRecord = loadRecord;
        this.recordIsReadable = recordIsReadable;
        this.ktorConfig = "io.ktor.client." + ktorConfigSuffix;
        this.ktorFactory = "io.ktor.client." + ktorFactorySuffix;
        this.backendFailure = "com.flyme.agentos.backend." + backendFailureSuffix;
        this.channelHasStopFlag = channelHasStopFlag;
    }

    /**
     * Both the code and the name must match. Any other pair, such as code 13002001 with name
     * "13.2.0", returns null, which BridgeModule reports as an unsupported version.
     */
    static AicyRelease forVersion(long versionCode, String versionName) {
        for (AicyRelease release : values()) {
            if (release.versionCode == versionCode && release.versionName.equals(versionName)) {
                return release;
            }
        }
        return null;
    }
}
