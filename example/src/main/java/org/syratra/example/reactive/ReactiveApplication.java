/*
 * Starts the WebFlux variant of the example and turns on the library's web, Redis, async, captcha,
 * Swagger, security and session setup through annotations. Swagger scanning is limited to this
 * package.
 */
package org.syratra.example.reactive;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.syratra.boot.calkin.core.annotation.EnableAsyncConfig;
import org.syratra.boot.calkin.core.annotation.EnableCaptchaConfig;
import org.syratra.boot.calkin.core.annotation.EnableRedisConfig;
import org.syratra.boot.calkin.core.annotation.EnableSpringSecurityConfig;
import org.syratra.boot.calkin.core.annotation.EnableSpringSessionConfig;
import org.syratra.boot.calkin.core.annotation.EnableSwaggerConfig;
import org.syratra.boot.calkin.core.annotation.EnableWebConfig;

/**
 * 示例 reactive 应用 (profile reactive)
 */
@SpringBootApplication
@EnableWebConfig
@EnableRedisConfig
@EnableAsyncConfig
@EnableCaptchaConfig
@EnableSwaggerConfig(basePackages = "org.syratra.example.reactive")
@EnableSpringSecurityConfig
@EnableSpringSessionConfig
public class ReactiveApplication {

    public static void main(String[] args) {
        // Forcing REACTIVE starts WebFlux even when servlet classes are on the classpath.
        // Activating the "reactive" profile loads that profile's properties.
        new SpringApplicationBuilder(ReactiveApplication.class)
                .web(WebApplicationType.REACTIVE)
                .profiles("reactive")
                .run(args);
    }
}
