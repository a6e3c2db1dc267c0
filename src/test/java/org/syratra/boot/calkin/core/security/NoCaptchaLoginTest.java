/*
 * Posts a form login without any verifyCode field and expects it to succeed, because the captcha
 * config is not enabled here. App turns on the web and Spring Security config and supplies USERS
 * twice: once as a bean and once through the adapter's getUserDetailsService().
 * DefaultSuccessHandlerLoginTest reuses USERS as well.
 */
package org.syratra.boot.calkin.core.security;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.flyway.FlywayAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;
import org.syratra.boot.calkin.core.annotation.EnableSpringSecurityConfig;
import org.syratra.boot.calkin.core.annotation.EnableWebConfig;
import org.syratra.boot.calkin.core.config.AbstractWebSecurityConfigurerAdapter;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;

/**
 * kaptcha 在类路径上但未启用验证码时, 表单登录不校验验证码
 */
@SpringBootTest(classes = NoCaptchaLoginTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class NoCaptchaLoginTest {

    /**
     * Builds a user for any requested name and uses that name for the first three constructor
     * arguments. The password is pw with the {noop} prefix, which Spring's delegating encoder
     * compares as plain text. The only role is ROLE_USER, so every login with pw matches.
     */
    static final UserDetailsService USERS = name -> new UserInfo<>(name, name, name, "{noop}pw",
            AuthorityUtils.createAuthorityList("ROLE_USER"));

    @Configuration
    @EnableAutoConfiguration(exclude = FlywayAutoConfiguration.class)
    @EnableWebConfig
    @EnableSpringSecurityConfig
    static class App extends AbstractWebSecurityConfigurerAdapter {
        @Bean
        UserDetailsService users() {
            return USERS;
        }

        @Override
        public UserDetailsService getUserDetailsService() {
            return USERS;
        }
    }

    @Autowired
    private WebTestClient client;

    @Test
    void logsInWithoutVerifyCode() {
        // The body must carry code 10101, the same value the captcha-enabled tests assert after a
        // successful login.
        client.post().uri("/login").body(BodyInserters.fromFormData("username", "u" + System.nanoTime())
                .with("password", "pw")).exchange().expectBody().jsonPath("$.code").isEqualTo("10101");
    }
}
