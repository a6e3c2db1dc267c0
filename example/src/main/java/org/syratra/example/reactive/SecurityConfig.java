package org.syratra.example.reactive;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.syratra.boot.calkin.core.config.AbstractReactiveWebSecurityConfigurerAdapter;

/**
 * 安全配置: 库的默认配置, 其余请求需登录
 */
@Configuration
public class SecurityConfig extends AbstractReactiveWebSecurityConfigurerAdapter {

    private final ExampleUserDetailsService userDetailsService;

    public SecurityConfig(final ExampleUserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    @Bean
    public SecurityWebFilterChain springSecurityFilterChain(final ServerHttpSecurity http) {
        configure(http);
        http.authorizeExchange().pathMatchers("/hello").permitAll()
                .pathMatchers("/vip/**").hasRole("VIP")
                .anyExchange().authenticated();
        SecurityWebFilterChain chain = http.build();
        configure(chain);
        return chain;
    }

    @Override
    public ReactiveUserDetailsService getUserDetailsService() {
        return userDetailsService;
    }
}
