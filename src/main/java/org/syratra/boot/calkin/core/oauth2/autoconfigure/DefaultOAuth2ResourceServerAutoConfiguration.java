/*
 * Activates the bundled resource server configuration only when the EnableResourceServerConfig
 * annotation has imported its marker bean. It also runs after the authorization server
 * auto-configuration, so an application enabling both gets that setup first.
 */
package org.syratra.boot.calkin.core.oauth2.autoconfigure;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.security.oauth2.OAuth2AutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.syratra.boot.calkin.core.oauth2.config.EnabledOauth2ResourceServerConfig;
import org.syratra.boot.calkin.core.oauth2.config.resource.DefaultOAuth2ResourceServerConfiguration;

/**
 * Spring Boot processes user configuration before auto-configurations, so this bean condition sees
 * the marker imported by an annotation on any application configuration class.
 */
@Configuration
@Import({DefaultOAuth2ResourceServerConfiguration.class})
@ConditionalOnBean(EnabledOauth2ResourceServerConfig.class)
@AutoConfigureBefore({
        WebMvcAutoConfiguration.class,
        OAuth2AutoConfiguration.class
})
@AutoConfigureAfter({DataSourceAutoConfiguration.class, DefaultOAuth2AuthorizationServerAutoConfiguration.class})
public class DefaultOAuth2ResourceServerAutoConfiguration {

}
