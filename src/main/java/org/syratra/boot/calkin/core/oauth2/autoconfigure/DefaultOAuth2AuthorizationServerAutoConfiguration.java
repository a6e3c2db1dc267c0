/*
 * Activates the bundled authorization server configuration only when an application opts in
 * through the EnableAuthorizationServerConfig annotation, whose import registers the marker bean
 * checked here. It is ordered after data source setup and before Spring Boot's web MVC and OAuth2
 * auto-configurations.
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
import org.syratra.boot.calkin.core.oauth2.config.EnabledOauth2AuthorizationServerConfig;
import org.syratra.boot.calkin.core.oauth2.config.authorization.DefaultOAuth2AuthorizationServerConfiguration;

@Configuration
@Import({
        DefaultOAuth2AuthorizationServerConfiguration.class
})
@ConditionalOnBean(EnabledOauth2AuthorizationServerConfig.class)
@AutoConfigureBefore({
        // Running before these registers the imported beans first, so bean conditions evaluated in
        // those auto-configurations already see them.
        WebMvcAutoConfiguration.class,
        OAuth2AutoConfiguration.class
})
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
public class DefaultOAuth2AuthorizationServerAutoConfiguration {
}
