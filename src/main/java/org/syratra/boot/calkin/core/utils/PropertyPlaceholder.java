/*
 * Static access to configuration values through the Environment obtained from SpringContextUtils.
 */
package org.syratra.boot.calkin.core.utils;

import org.springframework.core.env.Environment;

public class PropertyPlaceholder {
    /**
     * 获取配置, 不存在或容器未初始化时返回默认值
     */
    public static String getProperty(final String key, final String defaultValue) {
        final Environment environment = SpringContextUtils.getEnvironment();
        // A null Environment yields the default instead of failing.
        return environment == null ? defaultValue : environment.getProperty(key, defaultValue);
    }

    /**
     * 获取必需的配置, 不存在时抛出 {@link IllegalStateException}
     */
    public static String getRequiredProperty(final String key) {
        final Environment environment = SpringContextUtils.getEnvironment();
        if (environment == null) {
            throw new IllegalStateException("Environment not initialized, required key '" + key + "' cannot be resolved");
        }
        // The Environment itself throws IllegalStateException when the key is missing or cannot be
        // resolved.
        return environment.getRequiredProperty(key);
    }
}
