/*
 * Spring calls initialize once the context is created and before refresh, and the context is kept
 * in a static field so static helpers can later reach beans and the environment.
 */
package org.syratra.boot.calkin.core.utils;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

/**
 * 在容器刷新前保存 {@link ConfigurableApplicationContext}, 通过 spring.factories 注册
 */
public class SpringContextUtils implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    private static ConfigurableApplicationContext applicationContext;

    @Override
    public void initialize(final ConfigurableApplicationContext applicationContext) {
        SpringContextUtils.applicationContext = applicationContext;
    }

    /**
     * 获取当前容器
     */
    static ConfigurableApplicationContext getApplicationContext() {
        // Package-private so only helpers in this package reach the raw context; it is null until
        // initialize has run.
        return applicationContext;
    }

    /**
     * 获取环境变量, 容器未初始化时返回null
     */
    public static Environment getEnvironment() {
        return applicationContext == null ? null : applicationContext.getEnvironment();
    }
}
