/*
 * Supplies default Spring Security beans for a reactive WebFlux application, but only when the
 * security marker bean EnabledSpringSecurityAutoConfig exists and the class
 * DefaultAuthenticationEventPublisher is on the classpath. Every bean is
 * @ConditionalOnMissingBean, so an application bean of the same type replaces the default. The
 * form-login converter is chosen by classpath: the captcha-aware converter needs the kaptcha
 * Config class and the captcha marker bean, and the plain converter needs the class to be absent.
 * The access-denied handler and the entry point both need a ResultInfoMapper bean, which turns a
 * ResultInfo into the JSON response body.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import com.google.code.kaptcha.util.Config;

import java.util.Objects;
import java.util.Properties;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnSingleCandidate;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.ReactiveUserDetailsPasswordService;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.server.ServerAuthenticationEntryPoint;
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationEntryPoint;
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.security.web.server.authentication.ServerAuthenticationSuccessHandler;
import org.springframework.security.web.server.authorization.ServerAccessDeniedHandler;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.reactive.CorsConfigurationSource;
import org.springframework.web.cors.reactive.UrlBasedCorsConfigurationSource;
import org.springframework.web.server.ServerWebExchange;
import org.syratra.boot.calkin.core.config.EnabledCaptchaAutoConfig;
import org.syratra.boot.calkin.core.config.EnabledSpringSecurityAutoConfig;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.model.ResultInfo;
import org.syratra.boot.calkin.core.rest.mapper.ResultInfoMapper;
import org.syratra.boot.calkin.core.security.context.WebSessionServerSecurityContextRepository;
import org.syratra.boot.calkin.core.security.converter.KaptchaLoginAuthenticationConverter;
import org.syratra.boot.calkin.core.security.converter.ServerFormLoginAuthenticationConverter;
import org.syratra.boot.calkin.core.security.handler.AuthServerAuthenticationFailureHandler;
import org.syratra.boot.calkin.core.security.handler.AuthServerAuthenticationSuccessHandler;
import org.syratra.boot.calkin.core.security.manager.ValidateKaptchaReactiveAuthenticationManager;
import org.syratra.boot.calkin.core.utils.ReactiveWebUtils;

import reactor.core.publisher.Mono;

/**
 * 默认的Reactive WebFlux SpringSecurity配置类
 */
@Configuration
@ConditionalOnClass(DefaultAuthenticationEventPublisher.class)
@ConditionalOnBean(EnabledSpringSecurityAutoConfig.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
public class DefaultReactiveSpringSecurityAutoConfiguration {

    /**
     * 默认登录成功后的 handler
     */
    @Bean
    @ConditionalOnMissingBean
    public ServerAuthenticationSuccessHandler serverAuthenticationSuccessHandler() {
        return new AuthServerAuthenticationSuccessHandler();
    }

    /**
     * 默认登录失败后的 handler
     */
    @Bean
    @ConditionalOnMissingBean
    public ServerAuthenticationFailureHandler authenticationFailureHandler() {
        return new AuthServerAuthenticationFailureHandler();
    }

    /**
     * 密码加密器，支持多种密码加密格式
     */
    @Bean
    @ConditionalOnMissingBean
    public PasswordEncoder passwordEncoder() {
        // The delegating encoder picks the algorithm from the {id} prefix of each stored hash. For
        // example, "{bcrypt}..." is checked with BCrypt. New passwords are encoded with the
        // factory default, which is bcrypt.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    /**
     * 安全上下文信息持久化 基于 WebSession
     *
     * @see org.springframework.security.web.context.SecurityContextRepository
     */
    @Bean
    @ConditionalOnMissingBean
    public ServerSecurityContextRepository securityContextRepository() {
        // Security contexts are stored in the WebSession, so authentication lasts only as long as
        // the session does.
        return new WebSessionServerSecurityContextRepository();
    }

    /**
     * {@link ReactiveAuthenticationManager} 带验证码校验的认证管理者
     *
     * @see org.springframework.security.authentication.ReactiveAuthenticationManager
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnSingleCandidate(ReactiveUserDetailsService.class)
    public ReactiveAuthenticationManager reactiveAuthenticationManager(
            final ReactiveUserDetailsService reactiveUserDetailsService,
            @Nullable final ReactiveUserDetailsPasswordService reactiveUserDetailsPasswordService,
            @Nullable final PasswordEncoder passwordEncoder) {
        // @ConditionalOnSingleCandidate means this bean is skipped if there are two
        // ReactiveUserDetailsService beans and neither is primary. The password service and the
        // encoder are @Nullable, so Spring passes null when they are absent. Normally the
        // passwordEncoder bean above fills the third argument.
        return new ValidateKaptchaReactiveAuthenticationManager(reactiveUserDetailsService,
                reactiveUserDetailsPasswordService, passwordEncoder);
    }

    /**
     * 如果有验证码的包
     */
    @Configuration
    @ConditionalOnClass(Config.class)
    @ConditionalOnBean(EnabledCaptchaAutoConfig.class)
    class KaptchaConfiguration {

        /**
         * 处理 form 登陆判断，带验证码，webflux模式
         */
        @Bean
        @ConditionalOnMissingBean
        public ServerAuthenticationConverter kaptchaLoginAuthenticationConverter(
                final ObjectProvider<Config> configObjectProvider) {
            // This nested configuration needs both the kaptcha class and the
            // EnabledCaptchaAutoConfig bean. If the class is present but the marker bean is not,
            // neither nested configuration registers a converter.
            final KaptchaLoginAuthenticationConverter kaptchaLoginAuthenticationConverter =
                    new KaptchaLoginAuthenticationConverter();
            // If no Config bean exists, a Config with empty Properties is built. getSessionKey
            // then returns the kaptcha library's default key, so the converter still gets a key
            // rather than null.
            kaptchaLoginAuthenticationConverter.setVerifyCodeSessionKey(
                    configObjectProvider.getIfAvailable(() -> new Config(new Properties())).getSessionKey());
            return kaptchaLoginAuthenticationConverter;
        }
    }

    /**
     * 如果没有验证码的包
     */
    @Configuration
    @ConditionalOnMissingClass("com.google.code.kaptcha.util.Config")
    class MissingKaptchaConfiguration {

        /**
         * 处理 form 登陆判断，这是webflux基础版本的实现，用于没有验证码依赖的情况
         */
        @Bean
        @ConditionalOnMissingBean
        public ServerAuthenticationConverter serverFormLoginAuthenticationConverter() {
            // This is chosen only when the kaptcha Config class is missing from the classpath.
            // Login is then checked without any captcha step.
            return new ServerFormLoginAuthenticationConverter();
        }
    }

    /**
     * cors 默认规则
     */
    @Bean
    @ConditionalOnMissingBean
    public CorsConfiguration corsConfiguration() {
        // applyPermitDefaultValues fills only the fields that are not already set, and here none
        // are set. The result permits all origins and headers, the GET, HEAD and POST methods, and
        // a max age of 1800 seconds.
        return new CorsConfiguration().applyPermitDefaultValues();
    }

    /**
     * cors 配置
     */
    @Bean
    @ConditionalOnMissingBean
    public CorsConfigurationSource corsConfigurationSource(final CorsConfiguration corsConfiguration) {
        final UrlBasedCorsConfigurationSource urlBasedCorsConfigurationSource = new UrlBasedCorsConfigurationSource();
        urlBasedCorsConfigurationSource.registerCorsConfiguration("/**", corsConfiguration);
        return urlBasedCorsConfigurationSource;
    }


    /**
     * This handler runs when an authenticated user lacks the required authority. It writes the
     * USER_NOT_ROLE result, converted by the mapper, with status 403.
     */
    @Bean
    @ConditionalOnMissingBean
    public ServerAccessDeniedHandler defaultServerAccessDeniedHandler(final ResultInfoMapper<?> resultInfoMapper) {
        return (exchange, denied) -> ReactiveWebUtils.send(exchange.getResponse(), //
                resultInfoMapper.apply(ResultInfo.builder(DefaultResultInfoEnum.USER_NOT_ROLE).build(exchange)),
                HttpStatus.FORBIDDEN);
    }

    /**
     * The login page comes from spring.extend.security.formLogin.login-page and defaults to /login
     * when the property is unset.
     */
    @Bean
    @ConditionalOnMissingBean
    public ServerAuthenticationEntryPoint defaultServerAuthenticationEntryPoint(
            @Value("${spring.extend.security.formLogin.login-page:/login}") final String loginPage,
            final ResultInfoMapper<?> resultInfoMapper) {

        // 非 ajax 的 GET 请求跳转到登录页，其余请求返回错误对象
        return new RedirectServerAuthenticationEntryPoint(loginPage) {
            @Override
            public Mono<Void> commence(final ServerWebExchange exchange, final AuthenticationException e) {
                // isAjax emits a boolean, and the filter keeps it when the request is ajax or its
                // method is not GET. Only a non-ajax GET empties the stream; switchIfEmpty then
                // subscribes to the redirect and finishes empty, which skips flatMap. For example,
                // an ajax GET or a plain POST gets USER_NOT_LOGIN with 403, while a browser GET is
                // redirected to /login. The redirect Mono is built eagerly as an argument but runs
                // only on the empty branch.
                return ReactiveWebUtils.isAjax(exchange.getRequest()).filter(                          // ajax 或者非GET请求直接返回错误对象
                                result -> result
                                        || !Objects.equals(exchange.getRequest().getMethod(), HttpMethod.GET))
                        .switchIfEmpty(super.commence(exchange, e).then(Mono.empty()))
                        .flatMap(result -> ReactiveWebUtils.send(exchange.getResponse(),                             //
                                resultInfoMapper.apply(ResultInfo.builder(DefaultResultInfoEnum.USER_NOT_LOGIN)
                                        .build(exchange)),                                                           //
                                HttpStatus.FORBIDDEN));
            }
        };
    }
}
