package org.syratra.example.reactive;

import org.springframework.context.annotation.Bean;
import org.springframework.security.core.userdetails.MapReactiveUserDetailsService;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.bind.annotation.RestController;
import org.syratra.boot.calkin.core.security.controller.DefaultReactiveLoginController;

import reactor.core.publisher.Mono;

/**
 * 登录接口, 用户来自内存 (user / password)
 */
@RestController
public class LoginController extends DefaultReactiveLoginController<UserDetails> {

    private final ReactiveUserDetailsService userDetailsService;

    public LoginController(final ReactiveUserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    @Override
    protected Mono<UserDetails> loadUserByUsername(final String username) {
        return userDetailsService.findByUsername(username);
    }

    @Bean
    public static ReactiveUserDetailsService userDetailsService() {
        return new MapReactiveUserDetailsService(User.withUsername("user").password("{noop}password").roles("USER").build());
    }
}
