/*
 * Registers the open-platform login beans when a bean of type EnabledWeChatOpenPlatformLogin
 * exists, binding WeChatOpenPlatformLoginProperties from configuration. The client is built from
 * the properties, a RestTemplate, a Validator and a per-session WeChatLoginContext. The
 * authentication provider combines that client with an OpenPlatformUserDetailsService. The web
 * security configurer receives the provider, the configured path and any session strategy or
 * handlers present. Every bean method carries @ConditionalOnMissingBean, so an application
 * replaces any of them by declaring its own bean of that type.
 */
package org.syratra.boot.calkin.core.wechat.login.openplatform.autoconfigure;

import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.Nullable;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.annotation.SessionScope;
import org.syratra.boot.calkin.core.wechat.login.openplatform.client.WeChatLoginContext;
import org.syratra.boot.calkin.core.wechat.login.openplatform.client.WeChatOpenPlatformLoginClient;
import org.syratra.boot.calkin.core.wechat.login.openplatform.config.EnabledWeChatOpenPlatformLogin;
import org.syratra.boot.calkin.core.wechat.login.openplatform.config.WeChatOpenPlatformLoginWebSecurityConfigurer;
import org.syratra.boot.calkin.core.wechat.login.openplatform.properties.WeChatOpenPlatformLoginProperties;
import org.syratra.boot.calkin.core.wechat.login.openplatform.security.controller.WeChatOpenPlatformLoginController;
import org.syratra.boot.calkin.core.wechat.login.openplatform.security.provider.WeChatOpenPlatformLoginAuthenticationProvider;
import org.syratra.boot.calkin.core.wechat.login.openplatform.security.user.OpenPlatformUserDetailsService;

@Configuration
@ConditionalOnBean({EnabledWeChatOpenPlatformLogin.class})
@EnableConfigurationProperties({WeChatOpenPlatformLoginProperties.class})
public class WeChatOpenPlatformAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(WeChatOpenPlatformAutoConfiguration.class);

    // Field-injected properties supply the path for the security configurer; the same properties
    // bean is also passed as a parameter to weChatLoginClient.
    @Autowired
    private WeChatOpenPlatformLoginProperties weChatOpenPlatformLoginProperties;

    @Bean
    @ConditionalOnMissingBean
    public WeChatOpenPlatformLoginClient weChatLoginClient(
            WeChatOpenPlatformLoginProperties weChatOpenPlatformLoginProperties,
            RestTemplate restTemplate,
            @Qualifier("weChatOpenPlatformLoginRestTemplate") ObjectProvider<RestTemplate> weChatLoginRestTemplate,
            Validator validator,
            WeChatLoginContext weChatLoginContext) {
        // A bean qualified "weChatOpenPlatformLoginRestTemplate" is preferred; when none exists,
        // the general restTemplate parameter is used instead.
        return new WeChatOpenPlatformLoginClient(
                weChatOpenPlatformLoginProperties,
                weChatLoginRestTemplate.getIfAvailable(() -> restTemplate),
                validator,
                weChatLoginContext);
    }

    // Session scope gives each HTTP session its own context, and the scoped proxy that
    // @SessionScope creates by default lets the singleton client reach the current session's
    // instance.
    @Bean
    @SessionScope
    @ConditionalOnMissingBean
    public WeChatLoginContext weChatLoginContext() {
        return new WeChatLoginContext();
    }

    @Bean
    @ConditionalOnMissingBean
    public WeChatOpenPlatformLoginAuthenticationProvider weChatLoginAuthenticationProvider(
            WeChatOpenPlatformLoginClient weChatOpenPlatformLoginClient,
            OpenPlatformUserDetailsService openPlatformUserDetailsService
    ) {
        return new WeChatOpenPlatformLoginAuthenticationProvider(weChatOpenPlatformLoginClient, openPlatformUserDetailsService);
    }

    // Fallback when the application defines no OpenPlatformUserDetailsService: it logs a warning
    // when the bean is created and returns null for every user info.
    @Bean
    @ConditionalOnMissingBean
    public OpenPlatformUserDetailsService userDetailsService() {
        log.warn("缺少UserDetailsService,使用默认空实现");
        return userInfo -> null;
    }

    @Bean
    @ConditionalOnMissingBean
    public WeChatOpenPlatformLoginController weChatLoginController() {
        return new WeChatOpenPlatformLoginController();
    }

    @Bean
    @ConditionalOnMissingBean
    public WeChatOpenPlatformLoginWebSecurityConfigurer weChatLoginWebSecurityConfigurer(
            WeChatOpenPlatformLoginAuthenticationProvider weChatOpenPlatformLoginAuthenticationProvider,
            @Nullable SessionAuthenticationStrategy sessionAuthenticationStrategy,
            @Nullable AuthenticationSuccessHandler authenticationSuccessHandler,
            @Nullable AuthenticationFailureHandler authenticationFailureHandler) {
        // The path comes from the injected properties field, not from a method parameter.
        return new WeChatOpenPlatformLoginWebSecurityConfigurer(
                weChatOpenPlatformLoginProperties.getPath(),
                weChatOpenPlatformLoginAuthenticationProvider,
                sessionAuthenticationStrategy,
                authenticationSuccessHandler,
                authenticationFailureHandler
        );
    }

}
