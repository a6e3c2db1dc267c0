/*
 * Builds the WebFlux security filter chain in three steps: library defaults on the builder, this
 * app's path rules, then library configuration of the built chain. It hands
 * ExampleUserDetailsService to the base adapter for authentication.
 */
package org.syratra.example.reactive;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.syratra.boot.calkin.core.config.AbstractReactiveWebSecurityConfigurerAdapter;

/**
 * 安全配置: 库的默认配置, /slow 和 /grant 需登录, /vip/** 需 VIP 角色
 */
@Configuration
public class SecurityConfig extends AbstractReactiveWebSecurityConfigurerAdapter {

    private final ExampleUserDetailsService userDetailsService;

    public SecurityConfig(final ExampleUserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    @Bean
    public SecurityWebFilterChain springSecurityFilterChain(final ServerHttpSecurity http) {
        // Runs before the path rules so the library's defaults are already on the builder.
        configure(http);
        // Matchers are checked in order and the first match decides, so anyExchange().permitAll()
        // has to stay last. hasRole("VIP") requires the ROLE_VIP authority.
        http.authorizeExchange().pathMatchers("/slow", "/grant").authenticated()
                .pathMatchers("/vip/**").hasRole("VIP")
                .anyExchange().permitAll();
        SecurityWebFilterChain chain = http.build();
        // This second configure takes the built chain, so it can only run after build.
        configure(chain);
        return chain;
    }

    @Override
    public ReactiveUserDetailsService getUserDetailsService() {
        return userDetailsService;
    }
}
