/*
 * Checks that a WebFlux configuration extending AbstractWebFluxConfigurer binds the YesAndNoEnum
 * request parameter by either its code or its name.
 */
package org.syratra.boot.calkin.core.config;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.security.reactive.ReactiveSecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.security.reactive.ReactiveUserDetailsServiceAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.reactive.WebFluxTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.syratra.boot.calkin.core.enums.YesAndNoEnum;

/**
 * The reactive security auto-configurations are excluded, so the test requests reach the
 * controller without authentication.
 */
@WebFluxTest(excludeAutoConfiguration = {ReactiveSecurityAutoConfiguration.class, ReactiveUserDetailsServiceAutoConfiguration.class})
class AbstractWebFluxConfigurerTest {

    @RestController
    static class FlagController {
        /**
         * Returns the bound constant's name, so the response shows which value was chosen.
         */
        @GetMapping("/flag")
        String flag(@RequestParam YesAndNoEnum flag) {
            return flag.name();
        }
    }

    // Registering the controller through @Import puts it in the test context together with this
    // configurer.
    @Configuration
    @Import(FlagController.class)
    static class WebConfig extends AbstractWebFluxConfigurer {
    }

    @Autowired
    private WebTestClient client;

    @Test
    void bindsCodeEnumByCodeOrName() {
        // "1" binds to YES by code, and "NO" binds by the constant name.
        client.get().uri("/flag?flag=1").exchange().expectBody(String.class).isEqualTo("YES");
        client.get().uri("/flag?flag=NO").exchange().expectBody(String.class).isEqualTo("NO");
    }
}
