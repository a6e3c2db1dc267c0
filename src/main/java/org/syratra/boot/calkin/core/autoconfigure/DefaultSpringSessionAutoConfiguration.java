/*
 * Sets up Spring Session for servlet apps when an EnabledSpringSessionAutoConfig bean exists, and
 * runs before Spring Boot's SessionAutoConfiguration so Boot's own session beans back off where
 * these exist. The cookie serializer built from server.servlet.session.cookie settings is reused
 * by the session id resolver. That resolver takes the session id from a header or from that cookie
 * and is given a static-resource matcher. A Redis serializer that Spring Session looks up by name
 * is built with the class loader stored by setBeanClassLoader, and two aspects are added. Each
 * bean yields to an application bean of the same type or name.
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
import org.springframework.session.security.web.authentication.SpringSessionRememberMeServices;
import org.springframework.session.web.http.CookieHttpSessionIdResolver;
import org.springframework.session.web.http.CookieSerializer;
import org.springframework.session.web.http.DefaultCookieSerializer;
import org.springframework.session.web.http.HeaderHttpSessionIdResolver;
import org.springframework.session.web.http.HttpSessionIdResolver;
import org.springframework.util.ClassUtils;
import org.syratra.boot.calkin.core.aop.UpdateSessionAuthenticationAspect;
import org.syratra.boot.calkin.core.config.EnabledSpringSessionAutoConfig;
import org.syratra.boot.calkin.core.lock.UserLockAspect;
import org.syratra.boot.calkin.core.redis.serializer.StringOrJdkRedisSerializer;
import org.syratra.boot.calkin.core.session.resolver.servlet.HeaderOrCookieHttpSessionIdResolver;
import org.syratra.boot.calkin.core.statics.servlet.StaticResourceRequest;

@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@AutoConfigureBefore(SessionAutoConfiguration.class)
@ConditionalOnBean(EnabledSpringSessionAutoConfig.class)
public class DefaultSpringSessionAutoConfiguration implements BeanClassLoaderAware {

	/**
	 * Set by Spring through setBeanClassLoader before the bean methods run, then handed to
	 * StringOrJdkRedisSerializer.
	 */
	private ClassLoader classLoader;

	/**
	 * Checked by name, so the remember-me customization applies only when Spring Security's web
	 * module is present.
	 */
	private static final String REMEMBER_ME_SERVICES_CLASS = "org.springframework.security.web.authentication.RememberMeServices";

	@Bean
	@ConditionalOnMissingBean(CookieSerializer.class)
	DefaultCookieSerializer cookieSerializer(ServerProperties serverProperties) {
		Session.Cookie cookie = serverProperties.getServlet().getSession().getCookie();
		DefaultCookieSerializer cookieSerializer = new DefaultCookieSerializer();
		// alwaysApplyingWhenNonNull skips any cookie property left unset, so
		// DefaultCookieSerializer keeps its own default for it.
		PropertyMapper map = PropertyMapper.get().alwaysApplyingWhenNonNull();
		// The serializer would otherwise Base64-encode the session id; with encoding off, the
		// cookie carries the raw id, the same form a header carries.
		cookieSerializer.setUseBase64Encoding(false);
		map.from(cookie::getName).to(cookieSerializer::setCookieName);
		map.from(cookie::getDomain).to(cookieSerializer::setDomainName);
		map.from(cookie::getPath).to(cookieSerializer::setCookiePath);
		map.from(cookie::getHttpOnly).to(cookieSerializer::setUseHttpOnlyCookie);
		map.from(cookie::getSecure).to(cookieSerializer::setUseSecureCookie);
		// Max age is a Duration turned into whole seconds and narrowed to int; for example PT30M
		// gives setCookieMaxAge(1800).
		map.from(cookie::getMaxAge).to((maxAge) -> cookieSerializer.setCookieMaxAge((int) maxAge.getSeconds()));
		// When RememberMeServices is visible, the serializer is told the request attribute
		// SpringSessionRememberMeServices sets on a remember-me login, so such logins get a
		// persistent cookie.
		if (ClassUtils.isPresent(REMEMBER_ME_SERVICES_CLASS, getClass().getClassLoader())) {
			new RememberMeServicesCookieSerializerCustomizer().apply(cookieSerializer);
		}
		return cookieSerializer;
	}

	static class RememberMeServicesCookieSerializerCustomizer {
		void apply(DefaultCookieSerializer cookieSerializer) {
			cookieSerializer.setRememberMeRequestAttribute(SpringSessionRememberMeServices.REMEMBER_ME_LOGIN_ATTR);
		}
	}

	/**
	 * Spring Session's Redis support finds its value serializer by the bean name
	 * springSessionDefaultRedisSerializer, so the condition and qualifier must keep that exact
	 * name.
	 */
	@Bean
	@ConditionalOnMissingBean(name = "springSessionDefaultRedisSerializer")
	@Qualifier("springSessionDefaultRedisSerializer")
	public RedisSerializer<Object> springSessionDefaultRedisSerializer() {
		return new StringOrJdkRedisSerializer(this.classLoader);
	}

	@Bean
	@ConditionalOnMissingBean
	public UpdateSessionAuthenticationAspect updateSessionAuthenticationAspect() {
		return new UpdateSessionAuthenticationAspect();
	}

	@Bean
	@ConditionalOnMissingBean(HttpSessionIdResolver.class)
	public HeaderOrCookieHttpSessionIdResolver headerOrCookieHttpSessionIdResolver(CookieSerializer cookieSerializer,
			@Value("${server.servlet.session.header.name:${server.servlet.session.cookie.name:}}") String headerName,
			StaticResourceRequest.StaticResourceRequestMatcher staticResourceRequestMatcher) {
		// The header name falls back to server.servlet.session.cookie.name when
		// server.servlet.session.header.name is unset, so by default header and cookie share a
		// name.
		HeaderHttpSessionIdResolver headerHttpSessionIdResolver = new HeaderHttpSessionIdResolver(headerName);
		CookieHttpSessionIdResolver cookieHttpSessionIdResolver = new CookieHttpSessionIdResolver();
		// Shares the serializer defined above, so the resolver reads and writes cookies with the
		// same name, path and encoding settings.
		cookieHttpSessionIdResolver.setCookieSerializer(cookieSerializer);
		return new HeaderOrCookieHttpSessionIdResolver(headerHttpSessionIdResolver, cookieHttpSessionIdResolver,
				staticResourceRequestMatcher);
	}

	@Bean
	@ConditionalOnMissingBean
	public StaticResourceRequest.StaticResourceRequestMatcher staticResourceRequestMatcher() {
		// This default matcher is injected into the resolver above; replacing this bean changes
		// which requests the resolver treats as static.
		return StaticResourceRequest.INSTANCE.atCommonLocations();
	}

	@Bean
	@ConditionalOnMissingBean
	public UserLockAspect userLockAspect() {
		return new UserLockAspect();
	}

	@Override
	public void setBeanClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
}
