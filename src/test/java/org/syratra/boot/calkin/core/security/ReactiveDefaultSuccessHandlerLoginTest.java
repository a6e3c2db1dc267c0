/*
 * Checks in a WebFlux app, forced through spring.main.web-application-type, that a form login
 * still answers 302 Found when no success-handler bean exists. App builds its own
 * SecurityWebFilterChain from the adapter's configure(http) and keeps the security context in the
 * web session. Users come from ReactiveSpringSecurityTest.USERS, which accepts password pw for any
 * name.
 */
package org.syratra.boot.calkin.core.security;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.flyway.FlywayAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.security.web.server.context.WebSessionServerSecurityContextRepository;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;
import org.syratra.boot.calkin.core.annotation.EnableWebConfig;
import org.syratra.boot.calkin.core.config.AbstractReactiveWebSecurityConfigurerAdapter;

/**
 * 应用没有登录成功处理器的 bean 时, reactive 表单登录用默认的成功处理
 */
@SpringBootTest(classes = ReactiveDefaultSuccessHandlerLoginTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.main.web-application-type=reactive")
class ReactiveDefaultSuccessHandlerLoginTest {

    @Configuration
    @EnableAutoConfiguration(exclude = FlywayAutoConfiguration.class)
    @EnableWebConfig
    static class App extends AbstractReactiveWebSecurityConfigurerAdapter {
        @Bean
        ReactiveUserDetailsService users() {
            return ReactiveSpringSecurityTest.USERS;
        }

        /**
         * Keeps the security context in the WebSession, so an exchange that logged in stays
         * authenticated on later requests that carry the same session.
         */
        @Bean
        ServerSecurityContextRepository serverSecurityContextRepository() {
            return new WebSessionServerSecurityContextRepository();
        }

        /**
         * The adapter's settings must be applied to the builder before build(). The returned chain
         * is fixed at that point, so later changes to http would not reach it.
         */
        @Bean
        SecurityWebFilterChain springSecurityFilterChain(final ServerHttpSecurity http) {
            configure(http);
            return http.build();
        }

        @Override
        public ReactiveUserDetailsService getUserDetailsService() {
            return ReactiveSpringSecurityTest.USERS;
        }
    }

    @Autowired
    private WebTestClient client;

    @Test
    void loginRedirectsWithoutSuccessHandlerBean() {
        // The username gets a fresh suffix for each run. Because it starts with u and never with
        // off, the shared user source loads it as enabled.
        client.post().uri("/login").body(BodyInserters.fromFormData("username", "u" + System.nanoTime())
                .with("password", "pw")).exchange().expectStatus().isFound();
    }
}
