/*
 * Turns on springfox's WebMvc Swagger support through a nested configuration that applies only in
 * servlet web applications, so reactive and non-web applications skip it.
 */
package org.syratra.boot.calkin.core.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.swagger2.annotations.EnableSwagger2WebMvc;

@Configuration
public class EnabledSwaggerAutoConfig {

    /**
     * 仅 servlet 应用启用 springfox 的 WebMvc 文档
     */
    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @EnableSwagger2WebMvc
    static class WebMvcConfiguration {
    }
}
