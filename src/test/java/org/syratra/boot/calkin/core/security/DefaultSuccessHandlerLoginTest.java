/*
 * Boots a servlet web app that has the project's web config and security adapter but no login
 * success-handler bean, and checks that a form login still ends in a redirect. Both the users()
 * bean and getUserDetailsService() return the user source from NoCaptchaLoginTest, which accepts
 * any username with password pw.
 */
package org.syratra.boot.calkin.core.security;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.flyway.FlywayAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;
import org.syratra.boot.calkin.core.annotation.EnableWebConfig;
import org.syratra.boot.calkin.core.config.AbstractWebSecurityConfigurerAdapter;

/**
 * 应用没有登录成功处理器的 bean 时, 表单登录用默认的成功处理
 */
@SpringBootTest(classes = DefaultSuccessHandlerLoginTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DefaultSuccessHandlerLoginTest {

    /**
     * Excluding Flyway auto-configuration lets the context start without running database
     * migrations.
     */
    @Configuration
    @EnableAutoConfiguration(exclude = FlywayAutoConfiguration.class)
    @EnableWebConfig
    static class App extends AbstractWebSecurityConfigurerAdapter {
        @Bean
        UserDetailsService users() {
            return NoCaptchaLoginTest.USERS;
        }

        @Override
        public UserDetailsService getUserDetailsService() {
            return NoCaptchaLoginTest.USERS;
        }
    }

    @Autowired
    private WebTestClient client;

    @Test
    void loginRedirectsWithoutSuccessHandlerBean() {
        // The nanoTime suffix gives each run a fresh username. 302 Found is the outcome the
        // default success handling must produce.
        client.post().uri("/login").body(BodyInserters.fromFormData("username", "u" + System.nanoTime())
                .with("password", "pw")).exchange().expectStatus().isFound();
    }
}
