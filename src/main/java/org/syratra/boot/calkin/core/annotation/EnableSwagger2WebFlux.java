/*
 * Meta-annotation that pulls Swagger2DocumentationWebFluxConfiguration into the Spring context of
 * any type it marks; EnableSwaggerConfig carries it, so it is applied there too.
 */
package org.syratra.boot.calkin.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.syratra.boot.calkin.core.config.Swagger2DocumentationWebFluxConfiguration;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@Import(Swagger2DocumentationWebFluxConfiguration.class)
public @interface EnableSwagger2WebFlux {

}
