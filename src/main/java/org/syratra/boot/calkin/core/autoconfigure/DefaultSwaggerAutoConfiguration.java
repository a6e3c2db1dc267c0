/*
 * Binds SwaggerProperties whenever an EnabledSwaggerAutoConfig bean exists, and holds two nested
 * configurations picked by web stack. One is for servlet apps with springfox's
 * EnableSwagger2WebMvc on the classpath, and the other is for reactive apps with
 * EnableSwagger2WebFlux.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.syratra.boot.calkin.core.annotation.EnableSwagger2WebFlux;
import org.syratra.boot.calkin.core.config.EnabledSwaggerAutoConfig;
import org.syratra.boot.calkin.core.properties.SwaggerProperties;

import springfox.documentation.swagger2.annotations.EnableSwagger2WebMvc;

@Configuration
@ConditionalOnBean(EnabledSwaggerAutoConfig.class)
@EnableConfigurationProperties(SwaggerProperties.class)
public class DefaultSwaggerAutoConfiguration {

	/**
	 * Declares no beans; at most one of the two nested classes is active, since an application
	 * runs as either servlet or reactive.
	 */
	@Configuration
	@ConditionalOnClass(EnableSwagger2WebMvc.class)
	@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
	class ServletConfiguration {
		
	}

	@Configuration
	@ConditionalOnClass(EnableSwagger2WebFlux.class)
	@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
	class ReactiveConfiguration {
		
	}
}
