package org.syratra.boot.calkin.core.oauth2.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableOAuth2Client;
import org.syratra.boot.calkin.core.oauth2.config.EnabledOauth2ClientConfig;

/**
 * Enabled Oauth2 Client Config(use {@link EnableAuthorizationServerConfig} if Authorization Server)
 */
@Deprecated
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@EnableOAuth2Client
@Import({EnabledOauth2ClientConfig.class})
public @interface EnableOauth2ClientConfig {
}
