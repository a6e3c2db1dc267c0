/*
 * Builds the security filter chain for the applet login. configure(HttpSecurity) limits the chain
 * to requests under path and inserts a WeChatAppletAuthenticationFilter after
 * UsernamePasswordAuthenticationFilter. configure(AuthenticationManagerBuilder) registers the
 * applet provider in the local authentication manager. buildWeChatAppletAuthenticationFilter wires
 * the filter to authenticationManager(), so a POST to path + "/login" is checked by the provider
 * given to the constructor. The session strategy and the success and failure handlers come from
 * the container when such beans exist; otherwise the builder supplies a default strategy and the
 * filter keeps its own handlers.
 */
package org.syratra.boot.calkin.core.wechat.login.applet.config;

import lombok.SneakyThrows;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.lang.Nullable;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.syratra.boot.calkin.core.wechat.login.applet.filter.WeChatAppletAuthenticationFilter;
import org.syratra.boot.calkin.core.wechat.login.applet.security.provider.WeChatAppletLoginAuthenticationProvider;

public class WeChatAppletLoginWebSecurityConfigurer extends WebSecurityConfigurerAdapter implements Ordered {

    private String path;
    private final WeChatAppletLoginAuthenticationProvider weChatAppletLoginAuthenticationProvider;

    /**
     * Optional beans: each of these three fields stays null when no bean of its type exists, and
     * buildWeChatAppletAuthenticationFilter treats null as use the default.
     */
    @Autowired(required = false)
    private SessionAuthenticationStrategy sessionAuthenticationStrategy;

    @Autowired(required = false)
    AuthenticationSuccessHandler authenticationSuccessHandler;

    @Autowired(required = false)
    AuthenticationFailureHandler authenticationFailureHandler;

    public WeChatAppletLoginWebSecurityConfigurer(String path, WeChatAppletLoginAuthenticationProvider weChatAppletLoginAuthenticationProvider) {
        this.path = path;
        this.weChatAppletLoginAuthenticationProvider = weChatAppletLoginAuthenticationProvider;
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // Only requests under path enter this chain. CSRF is off for it and every matched request
        // is permitted, so access is not restricted here and only the added filter performs a
        // login.
        http.requestMatchers()
                .mvcMatchers(path + "/**")
                .and()
                .csrf().disable()
                .addFilterAfter(buildWeChatAppletAuthenticationFilter(
                                sessionAuthenticationStrategy,
                                authenticationSuccessHandler,
                                authenticationFailureHandler),
                        UsernamePasswordAuthenticationFilter.class
                )
                .authorizeRequests()
                .anyRequest()
                .permitAll();
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        auth.authenticationProvider(weChatAppletLoginAuthenticationProvider);
    }

    @SneakyThrows
    public WeChatAppletAuthenticationFilter buildWeChatAppletAuthenticationFilter(
            @Nullable SessionAuthenticationStrategy sessionAuthenticationStrategy,
            @Nullable AuthenticationSuccessHandler authenticationSuccessHandler,
            @Nullable AuthenticationFailureHandler authenticationFailureHandler) {
        WeChatAppletAuthenticationFilter weChatAppletAuthenticationFilter = new WeChatAppletAuthenticationFilter(path + "/login");
        // authenticationManager() is built from configure(AuthenticationManagerBuilder), so the
        // filter's manager holds the applet provider.
        weChatAppletAuthenticationFilter.setAuthenticationManager(authenticationManager());
        // Without a supplied strategy, the session id is changed on successful login instead of
        // keeping the filter's inherited no-op strategy.
        if (sessionAuthenticationStrategy == null) {
            sessionAuthenticationStrategy = new ChangeSessionIdAuthenticationStrategy();
        }
        weChatAppletAuthenticationFilter.setSessionAuthenticationStrategy(sessionAuthenticationStrategy);
        // Null handlers are skipped, so the filter keeps the success and failure handlers it
        // already has.
        if (authenticationSuccessHandler != null) {
            weChatAppletAuthenticationFilter.setAuthenticationSuccessHandler(authenticationSuccessHandler);
        }
        if (authenticationFailureHandler != null) {
            weChatAppletAuthenticationFilter.setAuthenticationFailureHandler(authenticationFailureHandler);
        }
        return weChatAppletAuthenticationFilter;
    }

    @Override
    public int getOrder() {
        // Lower order values sort first, so this configurer is placed ahead of configurers with
        // larger order values.
        return -9000;
    }

}
