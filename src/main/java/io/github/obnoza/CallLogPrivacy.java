/*
 * Prepares request details and failures for the call log. Text has the secret and invisible
 * characters removed and its length capped, hosts are taken from URLs, and throwables become one
 * of a fixed set of short error codes. The store uses knownError to accept only those codes, and
 * describeError turns each code into its Chinese display text.
 */
package io.github.obnoza;

import io.github.obnoza.core.OpenAiException;
import io.github.obnoza.core.ProtocolException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

public final class CallLogPrivacy {
    /**
     * These are the error codes the log accepts. The empty string means no error.
     */
    private static final Set<String> ERRORS =
            new HashSet<>(Arrays.asList("", "http", "dns", "timeout", "tls",
                    "connection", "cancelled", "protocol", "credential",
                    "compatibility", "io", "internal", "logging_unavailable",
                    "status_unavailable"));

    private CallLogPrivacy() {
    }

    public static boolean knownError(String code) {
        return ERRORS.contains(code);
    }

    // Redacts the secret and drops control, format and line/paragraph separator characters.
    public static String text(String value, String secret, int maxCodePointCount) {
        if (value == null) value = "";
        if (secret != null && !secret.isEmpty()) {
            value = value.replace(secret, "[redacted]");
        }
        StringBuilder safe = new StringBuilder();
        for (int offset = 0; offset < value.length() &&
                safe.length() < maxCodePointCount;) {
            int point = value.codePointAt(offset);
            offset += Character.charCount(point);
            // The cap is compared with safe.length(), which counts UTF-16 chars. A surrogate pair
            // that would pass the cap is skipped, not split, and later one-char points can still
            // fit. With a cap of 3, "ab😀c" keeps "ab", skips the emoji because 2+2 > 3, then adds
            // "c" to give "abc".
            if (Character.isISOControl(point) ||
                    Character.getType(point) == Character.FORMAT ||
                    point == '\u2028' || point == '\u2029' ||
                    safe.length() + Character.charCount(point) > maxCodePointCount) {
                continue;
            }
            safe.appendCodePoint(point);
        }
        return safe.toString();
    }

    public static String host(String url, String secret) {
        try {
            // getHost returns null for a URL without a host, and text turns null into "". A parse
            // failure or any other exception also gives "".
            return text(new URI(url).getHost(), secret, 253);
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String error(Throwable value, boolean cancelled) {
        if (cancelled) return "cancelled";
        Throwable cause = value;
        // Unwraps at most eight InvocationTargetException layers that have a non-null cause. If
        // the loop stops on such a wrapper, it is a ReflectiveOperationException and ends up as
        // "compatibility".
        for (int step = 0; step < 8 && cause instanceof InvocationTargetException &&
                cause.getCause() != null; step++) {
            cause = cause.getCause();
        }
        // The order of tests matters. DNS, timeout, TLS, connection and java.net.ProtocolException
        // are all IOExceptions, so they come before the generic "io" case. SocketTimeoutException
        // is tested before its superclass InterruptedIOException.
        if (cause instanceof CancellationException) return "cancelled";
        if (cause instanceof UnknownHostException) return "dns";
        if (cause instanceof SocketTimeoutException) return "timeout";
        if (cause instanceof SSLException) return "tls";
        if (cause instanceof ConnectException) return "connection";
        if (cause instanceof OpenAiException) return "http";
        if (cause instanceof ProtocolException ||
                cause instanceof java.net.ProtocolException) return "protocol";
        if (cause instanceof GeneralSecurityException ||
                cause instanceof SecurityException) return "credential";
        if (cause instanceof ReflectiveOperationException ||
                cause instanceof LinkageError) return "compatibility";
        if (cause instanceof InterruptedIOException) return "timeout";
        if (cause instanceof IOException) return "io";
        return "internal";
    }

    public static String describeError(String value) {
        // The empty code and any unknown code give an empty description.
        switch (value) {
            case "cancelled": return "请求已取消";
            case "dns": return "无法解析服务商域名";
            case "timeout": return "连接或读取超时";
            case "tls": return "HTTPS 证书或握手失败";
            case "connection": return "无法连接服务商";
            case "http": return "服务商返回错误状态";
            case "protocol": return "请求配置或响应格式无效";
            case "credential": return "凭据或授权不可用";
            case "compatibility": return "目标接口不兼容";
            case "io": return "网络读写失败";
            case "status_unavailable": return "已收到响应，但无法读取 HTTP 状态";
            case "logging_unavailable": return "网络日志接口不可用，模型请求继续运行";
            case "internal": return "调用失败";
            default: return "";
        }
    }
}
