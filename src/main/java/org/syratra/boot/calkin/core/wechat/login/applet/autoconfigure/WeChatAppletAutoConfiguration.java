/*
 * Registers the applet-login beans, but only once an EnabledWeChatAppletLogin bean exists, and
 * each bean backs off when the application defines its own of that type. The login client is built
 * from a RestTemplate, the bound WeChatAppletProperties, a Validator, an AccessTokenRepository and
 * a per-session login context. The authentication provider combines that client with an
 * AppletUserDetailsService, and the web security configurer receives the provider together with
 * the path from the properties. The nested configuration supplies the token repository,
 * Redis-backed when RedisTemplate is on the classpath, with an in-memory alternative.
 */
package org.syratra.boot.calkin.core.wechat.login.applet.autoconfigure;

import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.annotation.SessionScope;
import org.syratra.boot.calkin.core.customizer.Customizable;
import org.syratra.boot.calkin.core.wechat.login.applet.client.WeChatAppletLoginClient;
import org.syratra.boot.calkin.core.wechat.login.applet.client.WeChatAppletLoginContext;
import org.syratra.boot.calkin.core.wechat.login.applet.client.repository.AccessTokenRepository;
import org.syratra.boot.calkin.core.wechat.login.applet.client.repository.InMemoryAccessTokenRepository;
import org.syratra.boot.calkin.core.wechat.login.applet.client.repository.RedisAccessTokenRepository;
import org.syratra.boot.calkin.core.wechat.login.applet.config.EnabledWeChatAppletLogin;
import org.syratra.boot.calkin.core.wechat.login.applet.config.WeChatAppletLoginWebSecurityConfigurer;
import org.syratra.boot.calkin.core.wechat.login.applet.properties.WeChatAppletProperties;
import org.syratra.boot.calkin.core.wechat.login.applet.security.controller.WeChatAppletLoginController;
import org.syratra.boot.calkin.core.wechat.login.applet.security.provider.WeChatAppletLoginAuthenticationProvider;
import org.syratra.boot.calkin.core.wechat.login.applet.security.user.AppletUserDetailsService;

@Configuration
@ConditionalOnBean(EnabledWeChatAppletLogin.class)
@EnableConfigurationProperties(WeChatAppletProperties.class)
public class WeChatAppletAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(WeChatAppletAutoConfiguration.class);

    /**
     * Bound from configuration by EnableConfigurationProperties above; read by the client and
     * security configurer factories.
     */
    @Autowired
    private WeChatAppletProperties weChatAppletProperties;

    /**
     * The plain RestTemplate parameter is resolved eagerly, so a RestTemplate bean must exist even
     * when the qualified one is supplied.
     */
    @Bean
    @ConditionalOnMissingBean
    public WeChatAppletLoginClient weChatAppletLoginClient(
            RestTemplate restTemplate,
            @Qualifier("weChatAppletLoginRestTemplate") ObjectProvider<RestTemplate> weChatAppletLoginRestTemplate,
            Validator validator, AccessTokenRepository accessTokenRepository) {
        // A bean named weChatAppletLoginRestTemplate wins when present; otherwise the shared
        // RestTemplate is used. Calling weChatAppletLoginContext() here goes through the
        // configuration proxy, so the client receives the session-scoped proxy, not a fresh
        // object.
        return new WeChatAppletLoginClient(weChatAppletLoginRestTemplate
                .getIfAvailable(() -> restTemplate), weChatAppletProperties, validator, accessTokenRepository,
                weChatAppletLoginContext());
    }

    /**
     * Session scope gives each HTTP session its own context; singletons holding it see the current
     * session's instance through the scoped proxy.
     */
    @Bean
    @SessionScope
    @ConditionalOnMissingBean
    public WeChatAppletLoginContext weChatAppletLoginContext() {
        return new WeChatAppletLoginContext();
    }

    @Bean
    @ConditionalOnMissingBean
    public WeChatAppletLoginAuthenticationProvider weChatAppletLoginAuthenticationProvider(
            WeChatAppletLoginClient weChatAppletLoginClient, AppletUserDetailsService appletUserDetailsService) {
        return new WeChatAppletLoginAuthenticationProvider(weChatAppletLoginClient, appletUserDetailsService);
    }

    /**
     * Fallback when the application supplies no AppletUserDetailsService; it logs a warning at
     * creation.
     */
    @Bean
    @ConditionalOnMissingBean
    public AppletUserDetailsService appletUserDetailsService() {
        log.warn("缺少AppletUserDetailsService,使用默认空实现");
        // Returns null for every user info, so no user is resolved until a real implementation is
        // defined.
        return userInfo -> null;
    }

    @Bean
    @ConditionalOnMissingBean
    public WeChatAppletLoginController weChatAppletLoginController() {
        return new WeChatAppletLoginController();
    }

    @Bean
    @ConditionalOnMissingBean
    public WeChatAppletLoginWebSecurityConfigurer weChatAppletLoginWebSecurityConfigurer(
            WeChatAppletLoginAuthenticationProvider weChatAppletLoginAuthenticationProvider) {
        // The login path comes from the properties, so changing it there moves the endpoint the
        // security configurer sets up.
        return new WeChatAppletLoginWebSecurityConfigurer(weChatAppletProperties.getPath(),
                weChatAppletLoginAuthenticationProvider);
    }

    /**
     * Groups the two AccessTokenRepository candidates; both use ConditionalOnMissingBean, so an
     * application-defined repository replaces either.
     */
    @Configuration
    @Import({
            AccessTokenRepositoryConfiguration.RedisConfiguration.class,
            AccessTokenRepositoryConfiguration.InMemoryConfiguration.class
    })
    class AccessTokenRepositoryConfiguration {

        // Only considered when RedisTemplate is on the classpath, and it needs a
        // RedisTemplate<Object, Object> bean to inject.
        @ConditionalOnClass(RedisTemplate.class)
        class RedisConfiguration {
            @Bean
            @ConditionalOnMissingBean
            @Customizable(RedisAccessTokenRepository.class)
            public AccessTokenRepository redisAccessTokenRepository(RedisTemplate<Object, Object> redisTemplate) {
                return new RedisAccessTokenRepository(redisTemplate);
            }
        }

        // No class condition here, so this repository remains available when Redis is absent.
        class InMemoryConfiguration {
            @Bean
            @ConditionalOnMissingBean
            public AccessTokenRepository inMemoryAccessTokenRepository() {
                return new InMemoryAccessTokenRepository();
            }
        }
    }
}
