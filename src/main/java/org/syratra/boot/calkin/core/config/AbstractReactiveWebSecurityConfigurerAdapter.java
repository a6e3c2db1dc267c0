/*
 * Builds a reusable WebFlux security setup, and a subclass supplies the user lookup.
 * configure(ServerHttpSecurity) turns off frame options, HTTP Basic and CSRF, opens a fixed list
 * of public paths, answers logout with a JSON ResultInfo, and sets up form login on
 * loginProcessUrl. Optional Spring beans replace the built-in handlers, converter and manager when
 * they exist. configure(SecurityWebFilterChain) works on a chain that is already built and swaps
 * the converter inside its AuthenticationWebFilter. reactiveAuthenticationManager() wraps
 * getUserDetailsService() in a password-checking manager.
 */
package org.syratra.boot.calkin.core.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.session.SessionProperties;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UserDetailsRepositoryReactiveAuthenticationManager;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.ReactiveUserDetailsPasswordService;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.ServerAuthenticationEntryPoint;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.DelegatingServerAuthenticationSuccessHandler;
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationEntryPoint;
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationFailureHandler;
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationSuccessHandler;
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.security.web.server.authentication.ServerAuthenticationSuccessHandler;
import org.springframework.security.web.server.authorization.ServerAccessDeniedHandler;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.cors.reactive.CorsConfigurationSource;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.model.ResultInfo;
import org.syratra.boot.calkin.core.rest.mapper.ResultInfoMapper;
import org.syratra.boot.calkin.core.utils.ReactiveWebUtils;

public abstract class AbstractReactiveWebSecurityConfigurerAdapter {

    /**
     * One matcher instance shared by every matcher that antPathMatcher(...) creates.
     */
    private static final AntPathMatcher ANT_PATH_MATCHER = new AntPathMatcher();
    private DefaultDataBufferFactory defaultDataBufferFactory = new DefaultDataBufferFactory();
    /**
     * The same URL is opened to everyone, is the only POST that triggers a login attempt, and is
     * the redirect target for the entry point and the default failure handler.
     */
    @Value("${spring.extend.security.formLogin.loginProcessUrl:/login}")
    private String loginProcessUrl;
    @Value("${spring.extend.security.logout.logoutProcessUrl:/logout}")
    private String logoutProcessUrl;
    /**
     * 注入认证成功处理器
     */
    @Autowired(required = false)
    private ServerAuthenticationSuccessHandler authenticationSuccessHandler;
    /**
     * 注入认证失败处理器
     */
    @Autowired(required = false)
    private ServerAuthenticationFailureHandler authenticationFailureHandler;
    /**
     * Required bean with no fallback, because form login stores the authenticated context through
     * it.
     */
    @Autowired
    private ServerSecurityContextRepository serverSecurityContextRepository;
    /**
     * When present, it replaces the form-login authentication manager at the end of
     * configure(ServerHttpSecurity).
     */
    @Autowired(required = false)
    private ReactiveAuthenticationManager reactiveAuthenticationManager;
    /**
     * Read only in configure(SecurityWebFilterChain); if null, the filter keeps the converter
     * Spring gave it.
     */
    @Autowired(required = false)
    private ServerAuthenticationConverter serverAuthenticationConverter;
    @Autowired(required = false)
    private PasswordEncoder passwordEncoder;
    @Autowired(required = false)
    private ReactiveUserDetailsPasswordService userDetailsPasswordService;
    @Autowired(required = false)
    private CorsConfigurationSource corsConfigurationSource;
    @Autowired(required = false)
    private ServerAccessDeniedHandler accessDeniedHandler;
    @Autowired(required = false)
    private ServerAuthenticationEntryPoint serverAuthenticationEntryPoint;
    /**
     * Its timeout is read again on every successful login, not cached here.
     */
    @Autowired
    private SessionProperties sessionProperties;
    /**
     * Turns a ResultInfo into the body written by the logout success handler.
     */
    @Autowired
    private ResultInfoMapper<?> resultInfoMapper;

    /**
     * Authorization rules are checked in the order listed and the first match decides, so a
     * broader permitAll placed above "/updateMeInfo" would open that path. The success handler
     * runs two steps in sequence: first it copies spring.session.timeout (for example 30m) onto
     * the WebSession's max idle time, or skips that when the timeout is null, and then it calls
     * the injected handler or a redirect handler.
     */
    protected void configure(final ServerHttpSecurity http) {

        http.headers().frameOptions().disable()
                .and()
                .httpBasic().disable()
                .cors()
                .and()
                .csrf().disable()
                .exceptionHandling()
                .authenticationEntryPoint(serverAuthenticationEntryPoint)
                .accessDeniedHandler(accessDeniedHandler)
                .and()
                .authorizeExchange()
                .pathMatchers("/swagger-ui.html").permitAll()
                .pathMatchers("/swagger-resources/**").permitAll()
                .pathMatchers("/v2/api-docs").permitAll()
                .pathMatchers("/webjars/**").permitAll()
                .pathMatchers("/**.html").permitAll()
                .pathMatchers("/**.js").permitAll()
                .pathMatchers("/**.css").permitAll()
                .matchers(antPathMatcher("/**/guest/**")).permitAll()
                .matchers(antPathMatcher("/**/public/**")).permitAll()
                .pathMatchers("/favicon.ico").permitAll()
                .pathMatchers("/kaptcha.jpg").permitAll()
                .pathMatchers("/me").permitAll()
                .pathMatchers(loginProcessUrl).permitAll()
                .pathMatchers("/updateMeInfo").authenticated()
                .and()
                .logout()
                .logoutUrl(logoutProcessUrl)
                .logoutSuccessHandler((exchange, authentication) -> ReactiveWebUtils.send(exchange.getExchange().getResponse(),
                        resultInfoMapper.apply(ResultInfo.builder(DefaultResultInfoEnum.lOGOUT_SUCCESS).build(exchange.getExchange()))))
                .and()
                .formLogin()
                .authenticationEntryPoint(new RedirectServerAuthenticationEntryPoint(loginProcessUrl))
                .securityContextRepository(serverSecurityContextRepository)
                .requiresAuthenticationMatcher(ServerWebExchangeMatchers.pathMatchers(HttpMethod.POST, loginProcessUrl))
                .authenticationFailureHandler(authenticationFailureHandler != null ? authenticationFailureHandler
                        : new RedirectServerAuthenticationFailureHandler(loginProcessUrl + "?error"))
                .authenticationSuccessHandler(new DelegatingServerAuthenticationSuccessHandler(
                        (webFilterExchange, authentication) -> webFilterExchange.getExchange().getSession()
                                .filter(webSession -> sessionProperties.getTimeout() != null)
                                .doOnNext(webSession -> webSession.setMaxIdleTime(sessionProperties.getTimeout()))
                                .then(),
                        authenticationSuccessHandler != null ? authenticationSuccessHandler
                                : new RedirectServerAuthenticationSuccessHandler()))
        ;

        // Applied after the main chain and only when a bean exists; otherwise cors() stays with
        // its default source lookup.
        if (corsConfigurationSource != null) {
            http.cors().configurationSource(corsConfigurationSource);
        }

        // Done after formLogin() was configured above, so this manager takes the place of the one
        // Spring would otherwise pick.
        if (reactiveAuthenticationManager != null) {
            http.formLogin().authenticationManager(reactiveAuthenticationManager);
        }
    }

    /**
     * Scans the filters of the built chain, casts each AuthenticationWebFilter, and sets the
     * injected converter on it. The work happens in subscribe, so it runs when this method is
     * called.
     */
    protected void configure(final SecurityWebFilterChain securityWebFilterChain) {
        securityWebFilterChain.getWebFilters()
                .filter(webFilter -> webFilter instanceof AuthenticationWebFilter)
                .map(webFilter -> ((AuthenticationWebFilter) webFilter))
                .subscribe(authenticationWebFilter -> {
                    // With no converter bean, each filter is left as it is.
                    if (serverAuthenticationConverter != null) {
                        authenticationWebFilter.setServerAuthenticationConverter(serverAuthenticationConverter);
                    }
                })
        ;
    }

    /**
     * Ant 风格的路径匹配, PathPattern 不支持中间的 **
     */
    private static ServerWebExchangeMatcher antPathMatcher(final String pattern) {
        return exchange -> ANT_PATH_MATCHER.match(pattern, exchange.getRequest().getPath().pathWithinApplication().value())
                ? ServerWebExchangeMatcher.MatchResult.match() : ServerWebExchangeMatcher.MatchResult.notMatch();
    }

    /**
     * Looks users up through the subclass's getUserDetailsService(). The encoder is set only when
     * a PasswordEncoder bean exists; otherwise the manager keeps its own default. The password
     * service is passed on as injected.
     */
    public ReactiveAuthenticationManager reactiveAuthenticationManager() {
        UserDetailsRepositoryReactiveAuthenticationManager manager = new UserDetailsRepositoryReactiveAuthenticationManager(getUserDetailsService());
        if (passwordEncoder != null) {
            manager.setPasswordEncoder(passwordEncoder);
        }
        manager.setUserDetailsPasswordService(userDetailsPasswordService);
        return manager;
    }

    /**
     * Subclasses provide the reactive user store that reactiveAuthenticationManager() checks
     * credentials against.
     */
    public abstract ReactiveUserDetailsService getUserDetailsService();

}
