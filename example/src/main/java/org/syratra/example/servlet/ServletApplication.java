/*
 * Starts the servlet variant of the example with the library's web, Redis, async, captcha,
 * Swagger, Quartz, security and session setup switched on by annotations. Swagger scanning is
 * limited to this package.
 */
package org.syratra.example.servlet;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.syratra.boot.calkin.core.annotation.EnableAsyncConfig;
import org.syratra.boot.calkin.core.annotation.EnableCaptchaConfig;
import org.syratra.boot.calkin.core.annotation.EnableQuartzConfig;
import org.syratra.boot.calkin.core.annotation.EnableRedisConfig;
import org.syratra.boot.calkin.core.annotation.EnableSpringSecurityConfig;
import org.syratra.boot.calkin.core.annotation.EnableSpringSessionConfig;
import org.syratra.boot.calkin.core.annotation.EnableSwaggerConfig;
import org.syratra.boot.calkin.core.annotation.EnableWebConfig;

/**
 * 示例 servlet 应用
 */
@SpringBootApplication
@EnableWebConfig
@EnableRedisConfig
@EnableAsyncConfig
@EnableCaptchaConfig
@EnableSwaggerConfig(basePackages = "org.syratra.example.servlet")
@EnableQuartzConfig
@EnableSpringSecurityConfig
@EnableSpringSessionConfig
public class ServletApplication {

    public static void main(String[] args) {
        // SpringApplication.run infers the web type from the classpath. Unlike the reactive
        // launcher it sets no profile, so active profiles come from external configuration.
        SpringApplication.run(ServletApplication.class, args);
    }
}
