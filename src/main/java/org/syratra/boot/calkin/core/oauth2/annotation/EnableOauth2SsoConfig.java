package org.syratra.boot.calkin.core.oauth2.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2SsoCustomConfiguration;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2SsoProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;
import org.syratra.boot.calkin.core.oauth2.config.EnabledOauth2SsoConfig;

/**
 * Enabled Oauth2 Sso Config
 */
@Deprecated
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@EnableConfigurationProperties({OAuth2SsoProperties.class})
@Import({EnabledOauth2SsoConfig.class, OAuth2SsoCustomConfiguration.class})
@EnableOauth2ClientConfig
public @interface EnableOauth2SsoConfig {
}
