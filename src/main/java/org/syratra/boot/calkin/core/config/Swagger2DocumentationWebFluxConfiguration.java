package org.syratra.boot.calkin.core.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * webflux 应用的 swagger2 文档配置, 仅在 reactive web 应用中生效
 */
@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@Import(springfox.documentation.swagger2.configuration.Swagger2DocumentationWebFluxConfiguration.class)
public class Swagger2DocumentationWebFluxConfiguration {

}
