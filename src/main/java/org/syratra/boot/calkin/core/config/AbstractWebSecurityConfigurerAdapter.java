/*
 * Builds a servlet (Spring MVC) security setup on top of WebSecurityConfigurerAdapter, and a
 * subclass supplies the user lookup. configure(HttpSecurity) places RequestContextFilter after
 * context persistence and sets session handling in three steps: apply the timeout, change the
 * session ID, then purge the user's expired sessions. It also limits concurrent sessions, opens
 * public paths, answers logout with a JSON ResultInfo, and sets up form login. When the
 * HttpSecurity is built, it passes the shared SecurityContextRepository to SecurityUtils.
 * configure(AuthenticationManagerBuilder) keeps credentials and registers an optional DAO
 * provider, and authenticationManagerBean() exposes the result as a bean. Subclasses can tune
 * session creation through getAlwaysCreateSession() and
 * getChangeSessionIdAuthenticationStrategy().
 */
package org.syratra.boot.calkin.core.config;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.session.SessionProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.SecurityConfigurerAdapter;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy;
import org.springframework.security.web.authentication.session.CompositeSessionAuthenticationStrategy;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.session.SessionRepository;
import org.springframework.web.filter.RequestContextFilter;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.model.ResultInfo;
import org.syratra.boot.calkin.core.rest.mapper.ResultInfoMapper;
import org.syratra.boot.calkin.core.utils.SecurityUtils;
import org.syratra.boot.calkin.core.utils.WebUtils;

public abstract class AbstractWebSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter {

    /**
     * Defaults to 5. It is read when configure(HttpSecurity) runs, so setMaximumSessions must be
     * called before that to have any effect.
     */
    @Value("${spring.extend.security.sessionManagement.maximumSessions:5}")
    private Integer maximumSessions;
    @Value("${spring.extend.security.formLogin.loginProcessUrl:/login}")
    private String loginProcessUrl;
    @Value("${spring.extend.security.logout.logoutProcessUrl:/logout}")
    private String logoutProcessUrl;
    /**
     * The expired-session cleanup needs both this and sessionRepository; if either is missing,
     * that step does nothing.
     */
    @Autowired(required = false)
    private SessionRegistry sessionRegistry;
    @Autowired(required = false)
    private SessionRepository sessionRepository;
    /**
     * When absent, form login falls back to SavedRequestAwareAuthenticationSuccessHandler.
     */
    @Autowired(required = false)
    private AuthenticationSuccessHandler authenticationSuccessHandler;
    @Autowired(required = false)
    private RememberMeServices rememberMeServices;
    @Autowired(required = false)
    private AuthenticationDetailsSource authenticationDetailsSource;
    @Autowired(required = false)
    private AuthenticationFailureHandler authenticationFailureHandler;
    @Autowired(required = false)
    private DaoAuthenticationProvider daoAuthenticationProvider;
    @Autowired(required = false)
    private AccessDeniedHandler accessDeniedHandler;
    @Autowired(required = false)
    private AuthenticationEntryPoint authenticationEntryPoint;
    /**
     * Runs the parallel deletion of expired sessions, and the login request waits on join() until
     * it finishes.
     */
    @Autowired
    private ForkJoinPool forkJoinPool;
    /**
     * Registered right after SecurityContextPersistenceFilter, so it runs once the security
     * context is loaded for the request.
     */
    @Autowired
    private RequestContextFilter requestContextFilter;
    @Autowired
    private SessionProperties sessionProperties;
    @Autowired
    private ResultInfoMapper<?> resultInfoMapper;

    @Override
    protected void configure(final HttpSecurity http) throws Exception {

        // The session strategies run in list order. The timeout step comes first, and changing the
        // ID keeps the same HttpSession, so the interval set earlier stays. As an example,
        // spring.session.timeout=30m gives getSeconds() of 1800 and setMaxInactiveInterval(1800).
        // When getAlwaysCreateSession() is false and there is no session, getSession returns null
        // and the Optional skips the step. When maximumSessions expires a session, the next
        // request that uses it gets a SESSION_EXPIRED result through sendForbiddenError. The
        // antMatchers rules also apply in order, first match wins.
        http.headers().frameOptions().disable()
                .and()
                .addFilterAfter(requestContextFilter, SecurityContextPersistenceFilter.class)
                .httpBasic().disable()
                .cors()
                .and()
                // 该方法用于注入RememberMeServices，以实现Remember Me功能
                .rememberMe().rememberMeServices(rememberMeServices).and()
                .sessionManagement()
                .sessionAuthenticationStrategy(new CompositeSessionAuthenticationStrategy(Arrays.asList(
                        (authentication, request, response) -> Optional.ofNullable(request.getSession(getAlwaysCreateSession()))
                                // 未配置 spring.session.timeout 时保留 session 仓库的默认时长
                                .filter(httpSession -> sessionProperties.getTimeout() != null)
                                .ifPresent(httpSession -> httpSession.setMaxInactiveInterval(Long.valueOf(sessionProperties.getTimeout().getSeconds()).intValue())),
                        getChangeSessionIdAuthenticationStrategy(),
                        // 删除当前用户已过期的Session
                        (authentication, request, response) -> {
                            // Without both the registry and the repository there is nothing to
                            // look up or delete.
                            if (sessionRegistry == null || sessionRepository == null) {
                                return;
                            }
                            // Passing true includes sessions already marked expired, and the
                            // filter below keeps only those, so the repository deletes just the
                            // stale copies for this principal.
                            List<SessionInformation> sessions = sessionRegistry.getAllSessions(authentication.getPrincipal(), true);
                            // The stream is submitted to the injected pool so its parallel work
                            // runs there; join() rethrows any failure from a deletion into the
                            // login.
                            forkJoinPool.submit(() ->
                                    sessions.parallelStream()
                                            .filter(SessionInformation::isExpired)
                                            .forEach(sessionInformation -> sessionRepository.deleteById(sessionInformation.getSessionId()))
                            ).join();
                        }
                )))
                .maximumSessions(maximumSessions)
                .expiredSessionStrategy(event -> WebUtils.sendForbiddenError(event.getResponse(),
                        resultInfoMapper.apply(ResultInfo.builder(DefaultResultInfoEnum.SESSION_EXPIRED).build())))
                .sessionRegistry(sessionRegistry)
                .and()
                .and()
                .csrf().disable()
                .exceptionHandling()
                .authenticationEntryPoint(authenticationEntryPoint)
                .accessDeniedHandler(accessDeniedHandler)
                .and()
                .authorizeRequests()
                .antMatchers("/swagger-ui.html").permitAll()
                .antMatchers("/swagger-resources/**").permitAll()
                .antMatchers("/v2/api-docs").permitAll()
                .antMatchers("/webjars/**").permitAll()
                .antMatchers("/**/*.html").permitAll()
                .antMatchers("/**/*.js").permitAll()
                .antMatchers("/**/*.css").permitAll()
                .antMatchers("/**/favicon.ico").permitAll()
                .antMatchers("/kaptcha.jpg").permitAll()
                .antMatchers("/**/guest/**").permitAll()
                .antMatchers("/me").permitAll()
                .antMatchers("/updateMeInfo").authenticated()
                .and()
                .logout()
                .logoutUrl(logoutProcessUrl)
                .logoutSuccessHandler((request, response, authentication) -> WebUtils.send(response,
                        HttpStatus.OK,
                        resultInfoMapper.apply(ResultInfo.builder(DefaultResultInfoEnum.lOGOUT_SUCCESS).build())))
                .and()
                .formLogin()
                // 该方法用于注入AuthenticationDetailsSource
                .authenticationDetailsSource(authenticationDetailsSource)
                // 设置表单登录URL时，使用该方法
                .loginProcessingUrl(loginProcessUrl)
                .permitAll()
                // 设置表单登录失败时的处理事务
                .failureHandler(authenticationFailureHandler)
                // 设置表单登录成功时的处理事务
                .successHandler(authenticationSuccessHandler != null ? authenticationSuccessHandler
                        : new SavedRequestAwareAuthenticationSuccessHandler())

        ;

        // This configurer's configure runs while the HttpSecurity is being built, so it reads the
        // SecurityContextRepository the chain actually shares and not whatever value is present at
        // this earlier point.
        http.apply(new SecurityConfigurerAdapter<DefaultSecurityFilterChain, HttpSecurity>() {
            @Override
            public void configure(HttpSecurity builder) throws Exception {
                // 这里设置SecurityUtils使用的SecurityContextRepository
                SecurityContextRepository securityContextRepository = builder.getSharedObject(SecurityContextRepository.class);
                SecurityUtils.setSecurityContextRepository(securityContextRepository);
            }
        });
    }

    /**
     * Controls both the timeout step and ChangeSessionIdAuthenticationStrategy. Overriding it to
     * return false stops login from creating a session when none exists.
     */
    protected boolean getAlwaysCreateSession() {
        return true;
    }

    /**
     * Override this to supply a different ID-change strategy; it takes its create-session flag
     * from getAlwaysCreateSession().
     */
    protected ChangeSessionIdAuthenticationStrategy getChangeSessionIdAuthenticationStrategy() {
        ChangeSessionIdAuthenticationStrategy changeSessionIdAuthenticationStrategy = new ChangeSessionIdAuthenticationStrategy();
        changeSessionIdAuthenticationStrategy.setAlwaysCreateSession(getAlwaysCreateSession());
        return changeSessionIdAuthenticationStrategy;
    }

    /**
     * Published as a bean so other components can inject the same manager that form login uses.
     */
    @Override
    @Bean
    public AuthenticationManager authenticationManagerBean() throws Exception {
        return super.authenticationManagerBean();
    }

    /**
     * The DAO provider is added only when such a bean exists; otherwise the builder keeps whatever
     * the parent adapter sets up.
     */
    @Override
    protected void configure(final AuthenticationManagerBuilder auth) throws Exception {
        // 认证后不清除Authentication中的凭证
        auth.eraseCredentials(false);

        if (daoAuthenticationProvider != null) {
            auth.authenticationProvider(daoAuthenticationProvider);
        }
    }

    /**
     * Replaces the property value, and it only has an effect before configure(HttpSecurity) reads
     * it.
     */
    public void setMaximumSessions(final Integer maximumSessions) {
        this.maximumSessions = maximumSessions;
    }

    /**
     * Subclasses provide the servlet user store for this security setup.
     */
    public abstract UserDetailsService getUserDetailsService();

}
