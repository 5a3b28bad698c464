/*
 * Defines the fixed set of status codes the hook may report, and the Chinese message shown to the
 * user for each. ConfigStore and SettingsProvider use isKnown to reject any other code before
 * storing it.
 */
package io.github.obnoza;

public final class StatusText {
    private StatusText() {}

    /**
     * Exact, case-sensitive match against thirteen codes; null returns false.
     */
    public static boolean isKnown(String status) {
        return "waiting".equals(status)
            || "hook_ready".equals(status)
            || "unsupported_version".equals(status)
            || "hook_error".equals(status)
            || "bridge_enabled".equals(status)
            || "bridge_disabled".equals(status)
            || "request_started".equals(status)
            || "request_completed".equals(status)
            || "request_failed".equals(status)
            || "cancelled".equals(status)
            || "custom_mode_available".equals(status)
            || "custom_mode_selected".equals(status)
            || "native_mode_selected".equals(status);
    }

    /**
     * Maps each known code to a fixed message. "waiting", null and any unlisted code all fall
     * through to the final default message, which asks the user to enable the module and restart
     * the app.
     */
    public static String describe(String status) {
        if ("hook_ready".equals(status)) return "已找到适配入口";
        if ("custom_mode_available".equals(status)) {
            return "已添加自定义 API 模式；在 Aicy 中选择后生效";
        }
        if ("custom_mode_selected".equals(status)) return "当前使用自定义 API 模式";
        if ("native_mode_selected".equals(status)) return "当前使用 Aicy 原有模式和接口";
        if ("unsupported_version".equals(status)) return "当前 Aicy 版本不在适配范围，未接管请求";
        if ("hook_error".equals(status)) return "加载适配入口失败";
        if ("bridge_enabled".equals(status)) return "第三方模型接管已启用";
        if ("bridge_disabled".equals(status)) return "第三方模型接管已关闭";
        if ("request_started".equals(status)) return "正在请求第三方模型";
        if ("request_completed".equals(status)) return "第三方模型请求已完成";
        if ("request_failed".equals(status)) return "第三方模型请求失败";
        if ("cancelled".equals(status)) return "请求已取消";
        return "等待 Aicy 进程报告；请在 LSPosed 中启用模块并重启 Aicy";
    }
}
