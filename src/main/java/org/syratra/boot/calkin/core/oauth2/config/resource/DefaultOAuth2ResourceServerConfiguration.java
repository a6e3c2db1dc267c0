/*
 * Imports Spring Boot's resource server token services setup, driven by the
 * security.oauth2.resource properties, and supplies a default principal converter bean.
 */
package org.syratra.boot.calkin.core.oauth2.config.resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.security.oauth2.resource.ResourceServerTokenServicesConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.syratra.boot.calkin.core.oauth2.converter.PrincipalAuthenticationConverter;

/**
 * OAuth2资源服务器默认配置: 令牌服务取自{@code security.oauth2.resource.*},
 * user-info-uri返回的用户信息由{@link PrincipalAuthenticationConverter}转换为principal及权限
 */
@Configuration
@Import(ResourceServerTokenServicesConfiguration.class)
public class DefaultOAuth2ResourceServerConfiguration {

    /**
     * Registered only when no other PrincipalAuthenticationConverter bean exists, so an
     * application replaces it simply by declaring its own.
     */
    @Bean
    @ConditionalOnMissingBean
    public PrincipalAuthenticationConverter principalAuthenticationConverter() {
        return new PrincipalAuthenticationConverter(Object.class);
    }
}
