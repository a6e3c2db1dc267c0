package org.syratra.example.servlet;

import org.springframework.context.annotation.Bean;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.web.bind.annotation.RestController;
import org.syratra.boot.calkin.core.security.controller.DefaultLoginController;

/**
 * 登录接口, 用户来自内存 (user / password)
 */
@RestController
public class LoginController extends DefaultLoginController<UserDetails> {

    private final UserDetailsService userDetailsService;

    public LoginController(final UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    @Override
    protected UserDetails loadUserByUsername(final String username) {
        return userDetailsService.loadUserByUsername(username);
    }

    @Bean
    public static UserDetailsService userDetailsService() {
        return new InMemoryUserDetailsManager(User.withUsername("user").password("{noop}password").roles("USER").build());
    }
}
