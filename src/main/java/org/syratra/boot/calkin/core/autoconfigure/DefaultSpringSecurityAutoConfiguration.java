/*
 * Registers default Spring Security beans for servlet web apps once an
 * EnabledSpringSecurityAutoConfig bean is present. These are a DaoAuthenticationProvider of type
 * ValidateKaptchaAuthenticationProvider, login success and failure handlers, a delegating password
 * encoder, a CORS filter, and handlers that turn access denial and missing login into mapped
 * ResultInfo responses. Every bean here is guarded by @ConditionalOnMissingBean, so an application
 * bean of the same type replaces the default. The CORS filter and both error handlers are built
 * from other beans (the CorsConfiguration and the ResultInfoMapper), so overriding those changes
 * their behaviour. Spring Session remember-me and session registry beans come from the imported
 * nested config.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpMethod;
import org.springframework.lang.Nullable;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserCache;
import org.springframework.security.core.userdetails.UserDetailsPasswordService;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.security.SpringSessionBackedSessionRegistry;
import org.springframework.session.security.web.authentication.SpringSessionRememberMeServices;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;
import org.syratra.boot.calkin.core.config.EnabledCaptchaAutoConfig;
import org.syratra.boot.calkin.core.config.EnabledSpringSecurityAutoConfig;
import org.syratra.boot.calkin.core.customizer.Customizable;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.model.ResultInfo;
import org.syratra.boot.calkin.core.properties.SpringSessionRememberMeProperties;
import org.syratra.boot.calkin.core.rest.mapper.ResultInfoMapper;
import org.syratra.boot.calkin.core.security.CustomAuthenticationDetailsSource;
import org.syratra.boot.calkin.core.security.handler.AuthFailureHandler;
import org.syratra.boot.calkin.core.security.handler.AuthSuccessHandler;
import org.syratra.boot.calkin.core.security.provider.ValidateKaptchaAuthenticationProvider;
import org.syratra.boot.calkin.core.security.userdetails.converter.Jwt2UserDetailsConverter;
import org.syratra.boot.calkin.core.security.userdetails.converter.OAuth2AuthenticatedPrincipal2UserDetailsConverter;
import org.syratra.boot.calkin.core.utils.WebUtils;

@Configuration
@ConditionalOnClass(DefaultAuthenticationEventPublisher.class)
@ConditionalOnBean(EnabledSpringSecurityAutoConfig.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@Import(DefaultSpringSecurityAutoConfiguration.SessionRedisConfig.class)
public class DefaultSpringSecurityAutoConfiguration {

	/**
	 * Held as an ObjectProvider so the lookup waits until the authentication provider bean is
	 * built; an app without any UserDetailsService still starts, and the provider is then given
	 * null.
	 */
	private ObjectProvider<UserDetailsService> userDetailsService;

	public DefaultSpringSecurityAutoConfiguration(ObjectProvider<UserDetailsService> userDetailsService) {
		this.userDetailsService = userDetailsService;
	}

	/**
	 * Non-static inner class, so its bean methods read the enclosing instance's userDetailsService
	 * field.
	 */
	@Configuration
	class KaptchaConfiguration {
		@Bean
		@Customizable
		@ConditionalOnMissingBean
		public DaoAuthenticationProvider daoAuthenticationProvider(PasswordEncoder passwordEncoder,
				@Nullable UserDetailsPasswordService userDetailsPasswordService, @Nullable UserCache userCache) {
			// Built as ValidateKaptchaAuthenticationProvider but exposed as
			// DaoAuthenticationProvider, so @ConditionalOnMissingBean backs off if the application
			// already defines any DaoAuthenticationProvider. The two @Nullable parameters are
			// injected as null when no bean of that type exists.
			ValidateKaptchaAuthenticationProvider provider = new ValidateKaptchaAuthenticationProvider();
			provider.setPasswordEncoder(passwordEncoder);
			// getIfAvailable returns null when no UserDetailsService bean exists and throws when
			// several exist without a primary one.
			provider.setUserDetailsService(userDetailsService.getIfAvailable());
			provider.setUserDetailsPasswordService(userDetailsPasswordService);
			// Set only when present, so the provider keeps its own default cache instead of being
			// given null.
			if (userCache != null) {
				provider.setUserCache(userCache);
			}
			return provider;
		}

		/**
		 * Created only when the kaptcha Config class is on the classpath and an
		 * EnabledCaptchaAutoConfig bean exists; otherwise no AuthenticationDetailsSource is
		 * registered here.
		 */
		@Bean
		@ConditionalOnClass(name = "com.google.code.kaptcha.util.Config")
		@ConditionalOnBean(EnabledCaptchaAutoConfig.class)
		@ConditionalOnMissingBean
		public AuthenticationDetailsSource authenticationDetailsSource() {
			return new CustomAuthenticationDetailsSource();
		}
	}

	@Bean
	@ConditionalOnMissingBean
	public AuthenticationFailureHandler authenticationFailureHandler() {
		return new AuthFailureHandler();
	}

	@Bean
	@ConditionalOnMissingBean
	public AuthenticationSuccessHandler authenticationSuccessHandler() {
		return new AuthSuccessHandler();
	}

	@Bean
	@ConditionalOnMissingBean
	public PasswordEncoder passwordEncoder() {
		// The delegating encoder picks the algorithm from the {id} prefix of each stored hash and
		// encodes new passwords with bcrypt, so stored hashes without a prefix are rejected.
		return PasswordEncoderFactories.createDelegatingPasswordEncoder();
	}

	@Configuration
	@ConditionalOnClass({ SpringSessionRememberMeServices.class, FindByIndexNameSessionRepository.class })
	@EnableConfigurationProperties(SpringSessionRememberMeProperties.class)
	public static class SessionRedisConfig {

		@Bean
		@ConditionalOnMissingBean
		public RememberMeServices springSessionRememberMeServices(
				SpringSessionRememberMeProperties springSessionRememberMeProperties) {
			SpringSessionRememberMeServices springSessionRememberMeServices = new SpringSessionRememberMeServices();
			// alwaysRemember makes every login persistent whatever the request carries; otherwise
			// the parameter name set next decides per request.
			springSessionRememberMeServices.setAlwaysRemember(springSessionRememberMeProperties.getAlwaysRemember());
			springSessionRememberMeServices
					.setRememberMeParameterName(springSessionRememberMeProperties.getRememberMeParameterName());
			springSessionRememberMeServices
					.setValiditySeconds(springSessionRememberMeProperties.getValiditySeconds());
			return springSessionRememberMeServices;
		}

		// Needs a FindByIndexNameSessionRepository bean, which lets the registry find sessions by
		// principal name; without one no SessionRegistry is defined here.
		@Bean
		@ConditionalOnMissingBean
		@ConditionalOnBean(FindByIndexNameSessionRepository.class)
		public SessionRegistry springSessionBackedSessionRegistry(FindByIndexNameSessionRepository sessionRepository) {
			return new SpringSessionBackedSessionRegistry(sessionRepository);
		}
	}

	@Bean
	@ConditionalOnMissingBean
	public CorsConfiguration corsConfiguration() {
		// applyPermitDefaultValues only fills settings still unset; on a fresh CorsConfiguration
		// it permits all origins and headers, the GET, HEAD and POST methods, and a max age of
		// 1800 seconds.
		return new CorsConfiguration().applyPermitDefaultValues();
	}

	@Bean
	@ConditionalOnMissingBean
	public CorsFilter corsFilter(CorsConfiguration corsConfiguration) {
		UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
		source.registerCorsConfiguration("/**", corsConfiguration);
		return new CorsFilter(source);
	}

	@Bean
	@ConditionalOnMissingBean
	public AccessDeniedHandler defaultAccessDeniedHandler(ResultInfoMapper<?> resultInfoMapper) {
		// Ignores the exception details and always answers with the USER_NOT_ROLE result, passed
		// through ResultInfoMapper and then handed to WebUtils.sendForbiddenError.
		return (request, response,
				accessDeniedException) -> WebUtils.sendForbiddenError(response,
						resultInfoMapper.apply(ResultInfo.builder(DefaultResultInfoEnum.USER_NOT_ROLE).build()));
	}

	@Bean
	@ConditionalOnMissingBean
	public AuthenticationEntryPoint defaultAuthenticationEntryPoint(
			@Value("${spring.extend.security.formLogin.login-page:/login}") String loginPage,
			ResultInfoMapper<?> resultInfoMapper) {
		// The login page comes from spring.extend.security.formLogin.login-page and defaults to
		// /login.
		return new LoginUrlAuthenticationEntryPoint(loginPage) {
			@Override
			public void commence(HttpServletRequest request, HttpServletResponse response,
					AuthenticationException authException) throws IOException, ServletException {
				// Only plain browser GETs go on to the login page: a non-AJAX GET /admin goes
				// through super.commence, while a POST or an AJAX GET /api/orders gets the mapped
				// USER_NOT_LOGIN result instead of a redirect.
				if (HttpMethod.GET.matches(request.getMethod()) && !WebUtils.isAjax(request)) {
					super.commence(request, response, authException);
				} else {
					WebUtils.sendForbiddenError(response,
							resultInfoMapper.apply(ResultInfo.builder(DefaultResultInfoEnum.USER_NOT_LOGIN).build()));
				}
			}
		};
	}

	/**
	 * Each converter is registered only when its OAuth2 class is on the classpath, checked by
	 * class name so this configuration loads without the OAuth2 libraries.
	 */
	@Configuration
	static class UserDetailsConverterConfiguration {
		@Bean
		@ConditionalOnMissingBean
		@ConditionalOnClass(name = "org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal")
		public OAuth2AuthenticatedPrincipal2UserDetailsConverter oAuth2AuthenticatedPrincipal2UserDetailsConverter() {
			return new OAuth2AuthenticatedPrincipal2UserDetailsConverter();
		}

		@Bean
		@ConditionalOnMissingBean
		@ConditionalOnClass(name = "org.springframework.security.oauth2.jwt.Jwt")
		public Jwt2UserDetailsConverter jwt2UserDetailsConverter() {
			return new Jwt2UserDetailsConverter();
		}
	}
}
