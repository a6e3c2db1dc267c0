/*
 * Wires the OAuth2 authorization server. Each store it needs is looked up through an
 * ObjectProvider and, unless the application defines its own bean, is built here from the type
 * chosen in the properties. The client configure picks JDBC or the in-memory client map, and the
 * endpoints configure hands the token store, token converter, code services and approval store to
 * the endpoints. tokenStore reads the converter bean when JWT is chosen, so signing and reading
 * tokens share one converter. The DataSource is looked up lazily, so it has to exist only when
 * some JDBC type is selected.
 */
package org.syratra.boot.calkin.core.oauth2.config.authorization;

import javax.sql.DataSource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.provider.approval.ApprovalStore;
import org.springframework.security.oauth2.provider.approval.InMemoryApprovalStore;
import org.springframework.security.oauth2.provider.approval.JdbcApprovalStore;
import org.springframework.security.oauth2.provider.client.InMemoryClientDetailsService;
import org.springframework.security.oauth2.provider.client.JdbcClientDetailsService;
import org.springframework.security.oauth2.provider.code.AuthorizationCodeServices;
import org.springframework.security.oauth2.provider.code.InMemoryAuthorizationCodeServices;
import org.springframework.security.oauth2.provider.code.JdbcAuthorizationCodeServices;
import org.springframework.security.oauth2.provider.token.AccessTokenConverter;
import org.springframework.security.oauth2.provider.token.DefaultAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.InMemoryTokenStore;
import org.springframework.security.oauth2.provider.token.store.JdbcTokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.store.JwtTokenStore;
import org.syratra.boot.calkin.core.oauth2.converter.PrincipalAuthenticationConverter;
import org.syratra.boot.calkin.core.oauth2.properties.Oauth2AuthorizationServerProperties;
import org.syratra.boot.calkin.core.oauth2.properties.Oauth2AuthorizationServerProperties.ApprovalStoreTypeEnum;
import org.syratra.boot.calkin.core.oauth2.properties.Oauth2AuthorizationServerProperties.ClientDetailsServiceTypeEnum;
import org.syratra.boot.calkin.core.oauth2.properties.Oauth2AuthorizationServerProperties.TokenStoreTypeEnum;
import org.syratra.boot.calkin.core.oauth2.provider.code.RedisAuthorizationCodeServices;

/**
 * OAuth2授权服务器默认配置, 客户端、授权码、授权确认及令牌的存储方式取自{@link Oauth2AuthorizationServerProperties}
 */
@Configuration
public class DefaultOAuth2AuthorizationServerConfiguration extends AuthorizationServerConfigurerAdapter {

    /**
     * Selects the store types and supplies the in-memory client details and the JWT signing key.
     */
    @Autowired
    private Oauth2AuthorizationServerProperties properties;
    /**
     * ObjectProvider getObject throws when no DataSource bean can be resolved; it is called only
     * on a JDBC branch.
     */
    @Autowired
    private ObjectProvider<DataSource> dataSource;
    @Autowired
    private ObjectProvider<AuthenticationManager> authenticationManager;
    @Autowired
    private ObjectProvider<TokenStore> tokenStore;
    @Autowired
    private ObjectProvider<AccessTokenConverter> accessTokenConverter;
    @Autowired
    private ObjectProvider<AuthorizationCodeServices> authorizationCodeServices;
    @Autowired
    private ObjectProvider<ApprovalStore> approvalStore;

    @Override
    public void configure(final ClientDetailsServiceConfigurer clients) throws Exception {
        // JDBC reads clients from the DataSource; every other type uses the client map from the
        // in-memory properties.
        if (properties.getClientDetailsServiceType() == ClientDetailsServiceTypeEnum.JDBC) {
            clients.withClientDetails(new JdbcClientDetailsService(dataSource.getObject()));
        } else {
            InMemoryClientDetailsService clientDetailsService = new InMemoryClientDetailsService();
            // Sets the configured map, keyed by client id, as the service's store.
            clientDetailsService.setClientDetailsStore(properties.getInMemory().getClientDetails());
            clients.withClientDetails(clientDetailsService);
        }
    }

    /**
     * getIfUnique yields null when there is no AuthenticationManager bean or more than one, and
     * then none is set on the endpoints.
     */
    @Override
    public void configure(final AuthorizationServerEndpointsConfigurer endpoints) {
        // 有AuthenticationManager时才支持password授权
        endpoints.tokenStore(tokenStore.getObject())
                .accessTokenConverter(accessTokenConverter.getObject())
                .authorizationCodeServices(authorizationCodeServices.getObject())
                .approvalStore(approvalStore.getObject())
                .authenticationManager(authenticationManager.getIfUnique());
    }

    /**
     * 令牌中携带用户principal信息的转换器, 应用可用自己的用户类型覆盖
     */
    @Bean
    @ConditionalOnMissingBean
    public PrincipalAuthenticationConverter principalAuthenticationConverter() {
        // Uses Object.class as the principal type; an application bean of this type takes its
        // place.
        return new PrincipalAuthenticationConverter(Object.class);
    }

    /**
     * 令牌转换器, JWT时为{@link JwtAccessTokenConverter}
     */
    @Bean
    @ConditionalOnMissingBean
    public AccessTokenConverter accessTokenConverter(final PrincipalAuthenticationConverter principalAuthenticationConverter) {
        // The plain converter carries the principal converter in both modes; in JWT mode it is
        // wrapped, so claims are built the same way before signing.
        DefaultAccessTokenConverter converter = new DefaultAccessTokenConverter();
        converter.setUserTokenConverter(principalAuthenticationConverter);
        if (properties.getTokenStoreType() != TokenStoreTypeEnum.JWT) {
            return converter;
        }
        JwtAccessTokenConverter jwtConverter = new JwtAccessTokenConverter();
        jwtConverter.setAccessTokenConverter(converter);
        // Signs with the key from the properties; JwtTokenStore later reads tokens through this
        // same converter.
        jwtConverter.setSigningKey(properties.getJwtSigningKey());
        return jwtConverter;
    }

    @Bean
    @ConditionalOnMissingBean
    public TokenStore tokenStore() {
        switch (properties.getTokenStoreType()) {
            case JDBC:
                return new JdbcTokenStore(dataSource.getObject());
            case JWT:
                // Works only when the AccessTokenConverter bean is a JwtAccessTokenConverter, as
                // the bean above is in JWT mode; a replacement of another type fails here with
                // ClassCastException.
                return new JwtTokenStore((JwtAccessTokenConverter) accessTokenConverter.getObject());
            default:
                return new InMemoryTokenStore();
        }
    }

    @Bean
    @ConditionalOnMissingBean
    public AuthorizationCodeServices authorizationCodeServices() {
        // JDBC needs the DataSource, and REDIS uses RedisAuthorizationCodeServices. Any other type
        // keeps codes in memory, where they are lost on restart and not shared between instances.
        switch (properties.getAuthorizationCodeServicesType()) {
            case JDBC:
                return new JdbcAuthorizationCodeServices(dataSource.getObject());
            case REDIS:
                return new RedisAuthorizationCodeServices();
            default:
                return new InMemoryAuthorizationCodeServices();
        }
    }

    @Bean
    @ConditionalOnMissingBean
    public ApprovalStore approvalStore() {
        // Only JDBC stores approvals in the database; any other type keeps them in memory.
        return properties.getApprovalStoreType() == ApprovalStoreTypeEnum.JDBC
                ? new JdbcApprovalStore(dataSource.getObject()) : new InMemoryApprovalStore();
    }
}
