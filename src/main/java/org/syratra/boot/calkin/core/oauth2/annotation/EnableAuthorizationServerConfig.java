package org.syratra.boot.calkin.core.oauth2.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.syratra.boot.calkin.core.oauth2.config.EnabledOauth2AuthorizationServerConfig;
import org.syratra.boot.calkin.core.oauth2.properties.Oauth2AuthorizationServerProperties;

/**
 * Enabled Oauth2 Authorization Server Config, Config use {@link Oauth2AuthorizationServerProperties}
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@EnableAuthorizationServer
@EnableConfigurationProperties({Oauth2AuthorizationServerProperties.class})
@Import({EnabledOauth2AuthorizationServerConfig.class})
public @interface EnableAuthorizationServerConfig {
}
