/*
 * Spring Boot auto-configuration for the OAuth2 client side that takes effect only when an
 * EnabledOauth2ClientConfig bean is present, and it then also imports
 * DefaultOAuth2ResourceServerConfiguration. It is ordered to run before the Web MVC and Boot
 * OAuth2 auto-configurations and after the DataSource one. It supplies an OAuth2RestTemplate taken
 * from Boot's user-info template factory, plus a customizer for that template, and each can be
 * replaced by an application bean.
 */
package org.syratra.boot.calkin.core.oauth2.autoconfigure;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.security.oauth2.OAuth2AutoConfiguration;
import org.springframework.boot.autoconfigure.security.oauth2.resource.UserInfoRestTemplateCustomizer;
import org.springframework.boot.autoconfigure.security.oauth2.resource.UserInfoRestTemplateFactory;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.syratra.boot.calkin.core.oauth2.config.EnabledOauth2ClientConfig;
import org.syratra.boot.calkin.core.oauth2.config.resource.DefaultOAuth2ResourceServerConfiguration;

@Configuration
@Import({DefaultOAuth2ResourceServerConfiguration.class})
@ConditionalOnBean(EnabledOauth2ClientConfig.class)
@AutoConfigureBefore({
        WebMvcAutoConfiguration.class,
        OAuth2AutoConfiguration.class
})
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
public class DefaultOAuth2ClientAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean(OAuth2RestTemplate.class)
    public OAuth2RestTemplate oAuth2RestTemplate(UserInfoRestTemplateFactory userInfoRestTemplateFactory) {
        // Returns the factory's user-info template instead of building a new one, so code
        // injecting OAuth2RestTemplate shares that instance.
        return userInfoRestTemplateFactory.getUserInfoRestTemplate();
    }

    /**
     * Stops the user info rest template from retrying with bad access tokens.
     */
    @Bean
    @Order(0)
    @ConditionalOnMissingBean(name = "defaultUserInfoRestTemplateCustomizer")
    public UserInfoRestTemplateCustomizer defaultUserInfoRestTemplateCustomizer() {
        // With retry off, a token the server rejects leads to an error rather than a fresh token
        // fetch and a second attempt.
        return template -> template.setRetryBadAccessTokens(false);
    }

}
