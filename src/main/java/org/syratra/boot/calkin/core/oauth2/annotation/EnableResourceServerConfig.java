package org.syratra.boot.calkin.core.oauth2.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.syratra.boot.calkin.core.oauth2.config.EnabledOauth2ResourceServerConfig;

/**
 * Enabled Oauth2 Resource Server Config
 */
@Deprecated
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@EnableResourceServer
@Import({EnabledOauth2ResourceServerConfig.class})
public @interface EnableResourceServerConfig {
}
