/*
 * Sets up Spring Session support for reactive web applications when an
 * EnabledSpringSessionAutoConfig bean exists, ahead of Spring Boot's SessionAutoConfiguration. It
 * provides the session serializer and two aspects. It also provides a session-id resolver that
 * tries a header resolver and a cookie resolver, and it receives the static-resource matcher bean
 * defined here. The header name and cookie settings come from the server.servlet.session
 * properties, even though the application is reactive.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.session.SessionAutoConfiguration;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.boot.web.servlet.server.Session;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.web.server.session.CookieWebSessionIdResolver;
import org.springframework.web.server.session.HeaderWebSessionIdResolver;
import org.syratra.boot.calkin.core.aop.ReactiveUpdateSessionAuthenticationAspect;
import org.syratra.boot.calkin.core.config.EnabledSpringSessionAutoConfig;
import org.syratra.boot.calkin.core.lock.ReactiveUserLockAspect;
import org.syratra.boot.calkin.core.redis.serializer.StringOrJdkRedisSerializer;
import org.syratra.boot.calkin.core.session.resolver.reactive.HeaderOrCookieWebSessionIdResolver;
import org.syratra.boot.calkin.core.statics.reactive.StaticResourceRequest;

/**
 * @Description: 默认的reactive spring session
 */
@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@AutoConfigureBefore({SessionAutoConfiguration.class})
@ConditionalOnBean(EnabledSpringSessionAutoConfig.class)
public class DefaultReactiveSpringSessionAutoConfiguration implements BeanClassLoaderAware {
    /** ClassLoader */
    private ClassLoader classLoader;

    /**
     * 格式化 序列化/反序列化对象器
     */
    @Bean
    @ConditionalOnMissingBean(name = "springSessionDefaultRedisSerializer")
    @Qualifier("springSessionDefaultRedisSerializer")
    public RedisSerializer<Object> springSessionDefaultRedisSerializer() {
        // Like the Redis serializer, it uses the loader stored by setBeanClassLoader, so it
        // depends on that callback having run first.
        return new StringOrJdkRedisSerializer(classLoader);
    }

    /**
     * 用于同步spring security的登录和session
     */
    @Bean
    @ConditionalOnMissingBean
    public ReactiveUpdateSessionAuthenticationAspect reactiveUpdateSessionAuthenticationAspect() {
        // Created with no arguments, as a conditional bean that an application can replace with
        // its own.
        return new ReactiveUpdateSessionAuthenticationAspect();
    }

    /**
     * webflux 的 session id resolver，可以从header 或者cookie中获取
     */
    @Bean
    @ConditionalOnMissingBean
    public HeaderOrCookieWebSessionIdResolver headerOrCookieWebSessionIdResolver(
            final ServerProperties serverProperties,
            @Value("${server.servlet.session.header.name:${server.servlet.session.cookie.name:SESSION}}")
            final String headerName,
            final StaticResourceRequest.StaticResourceServerWebExchange staticResourceServerWebExchange) {
        // header的配置
        final HeaderWebSessionIdResolver headerWebSessionIdResolver = new HeaderWebSessionIdResolver();
        // The placeholder falls back in order: header.name, then cookie.name, then SESSION. For
        // example, with only server.servlet.session.cookie.name=JSID set, the header read is JSID.
        headerWebSessionIdResolver.setHeaderName(headerName);
        // This cookie resolver is separate from the header one, so each keeps its own name and
        // settings.
        final CookieWebSessionIdResolver cookieWebSessionIdResolver = new CookieWebSessionIdResolver();
        // Cookie的配置
        final Session.Cookie cookie = serverProperties.getServlet().getSession().getCookie();
        // alwaysApplyingWhenNonNull skips unset properties. A missing name or max age leaves the
        // resolver's own defaults in place instead of passing null.
        final PropertyMapper map = PropertyMapper.get().alwaysApplyingWhenNonNull();
        map.from(cookie::getName).to(cookieWebSessionIdResolver::setCookieName);
        map.from(cookie::getMaxAge).to(cookieWebSessionIdResolver::setCookieMaxAge);
        // The initializer runs each time the resolver builds a response cookie. It reads domain,
        // httpOnly, secure and path from the bound properties at that moment, and the same
        // null-skipping mapper is reused.
        cookieWebSessionIdResolver.addCookieInitializer((responseBuilder) -> {
            map.from(cookie::getDomain).to(responseBuilder::domain);
            map.from(cookie::getHttpOnly).to(responseBuilder::httpOnly);
            map.from(cookie::getSecure).to(responseBuilder::secure);
            map.from(cookie::getPath).to(responseBuilder::path);
        });

        // 均采用配置的
        return new HeaderOrCookieWebSessionIdResolver(headerWebSessionIdResolver, cookieWebSessionIdResolver,
                staticResourceServerWebExchange);
    }

    @Bean
    @ConditionalOnMissingBean
    public StaticResourceRequest.StaticResourceServerWebExchange staticResourceServerWebExchange() {
        // The matcher covers the common static locations. The resolver receives it through the
        // staticResourceServerWebExchange parameter above.
        return StaticResourceRequest.INSTANCE.atCommonLocations();
    }

    /** 用户锁定 webflux */
    @Bean
    @ConditionalOnMissingBean
    public ReactiveUserLockAspect reactiveUserLockAspect() {
        // Created with no arguments, and dropped if the context already has a
        // ReactiveUserLockAspect.
        return new ReactiveUserLockAspect();
    }

    @Override
    public void setBeanClassLoader(final ClassLoader classLoader) {
        // This loader is stored for springSessionDefaultRedisSerializer, which runs after this
        // callback.
        this.classLoader = classLoader;
    }
}
