/*
 * Builds a separate security filter chain limited to requests under path, in which the callback
 * filter authenticates GET {path}/login through an AuthenticationManager built from the
 * open-platform provider. Every matched request is permitted, so users reach the callback without
 * a prior login and authentication happens in the filter. The session strategy and handlers are
 * optional, and null ones fall back to defaults.
 */
package org.syratra.boot.calkin.core.wechat.login.openplatform.config;

import lombok.SneakyThrows;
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
import org.syratra.boot.calkin.core.wechat.login.openplatform.filter.WeChatOpenPlatformAuthenticationFilter;
import org.syratra.boot.calkin.core.wechat.login.openplatform.security.provider.WeChatOpenPlatformLoginAuthenticationProvider;

public class WeChatOpenPlatformLoginWebSecurityConfigurer extends WebSecurityConfigurerAdapter implements Ordered {

    private String path;
    private final WeChatOpenPlatformLoginAuthenticationProvider weChatOpenPlatformLoginAuthenticationProvider;
    private final SessionAuthenticationStrategy sessionAuthenticationStrategy;
    private final AuthenticationSuccessHandler authenticationSuccessHandler;
    private final AuthenticationFailureHandler authenticationFailureHandler;

    public WeChatOpenPlatformLoginWebSecurityConfigurer(String path,
            WeChatOpenPlatformLoginAuthenticationProvider weChatOpenPlatformLoginAuthenticationProvider,
            @Nullable SessionAuthenticationStrategy sessionAuthenticationStrategy,
            @Nullable AuthenticationSuccessHandler authenticationSuccessHandler,
            @Nullable AuthenticationFailureHandler authenticationFailureHandler) {
        this.path = path;
        this.weChatOpenPlatformLoginAuthenticationProvider = weChatOpenPlatformLoginAuthenticationProvider;
        this.sessionAuthenticationStrategy = sessionAuthenticationStrategy;
        this.authenticationSuccessHandler = authenticationSuccessHandler;
        this.authenticationFailureHandler = authenticationFailureHandler;
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        http.requestMatchers()
                .mvcMatchers(path + "/**")
                .and()
                .csrf().disable()
                .addFilterAfter(buildWeChatOpenPlatformAuthenticationFilter(), UsernamePasswordAuthenticationFilter.class)
                .authorizeRequests()
                .anyRequest()
                .permitAll();
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // Overriding this method makes authenticationManager() build a manager from this builder,
        // holding the open-platform provider, instead of using the application's global one.
        auth.authenticationProvider(weChatOpenPlatformLoginAuthenticationProvider);
    }

    @SneakyThrows
    private WeChatOpenPlatformAuthenticationFilter buildWeChatOpenPlatformAuthenticationFilter() {
        WeChatOpenPlatformAuthenticationFilter filter = new WeChatOpenPlatformAuthenticationFilter(path + "/login");
        filter.setAuthenticationManager(authenticationManager());
        // ChangeSessionIdAuthenticationStrategy keeps the session but gives it a new id after
        // login; without any strategy the filter's default does nothing.
        filter.setSessionAuthenticationStrategy(sessionAuthenticationStrategy == null
                ? new ChangeSessionIdAuthenticationStrategy() : sessionAuthenticationStrategy);
        // A null handler leaves the filter's default: on success a redirect to the saved request
        // or the default target, on failure a 401 error.
        if (authenticationSuccessHandler != null) {
            filter.setAuthenticationSuccessHandler(authenticationSuccessHandler);
        }
        if (authenticationFailureHandler != null) {
            filter.setAuthenticationFailureHandler(authenticationFailureHandler);
        }
        return filter;
    }

    @Override
    public int getOrder() {
        // Lower values sort first under Ordered, so this chain is consulted before adapters with
        // larger order values.
        return -8999;
    }

}
