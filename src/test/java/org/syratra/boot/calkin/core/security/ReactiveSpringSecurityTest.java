/*
 * Tests the reactive security setup end to end: captcha-checked form login with JSON answers,
 * session lookup by header or cookie, per-user request locking, role refresh after a grant, and
 * the ReactiveSecurityUtils helpers. Each login first fetches /kaptcha.jpg to open a session, then
 * reads the expected code straight from the session repository, then posts the form with that
 * session id. The sid field carries the id from attempt() to login(). VIPS is static state that
 * USERS reads on every lookup, so a name added to it loads with ROLE_VIP from then on.
 */
package org.syratra.boot.calkin.core.security;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.flyway.FlywayAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.session.ReactiveSessionRepository;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.reactive.function.BodyInserters;
import org.syratra.boot.calkin.core.annotation.EnableCaptchaConfig;
import org.syratra.boot.calkin.core.annotation.EnableSpringSecurityConfig;
import org.syratra.boot.calkin.core.annotation.EnableSpringSessionConfig;
import org.syratra.boot.calkin.core.annotation.EnableWebConfig;
import org.syratra.boot.calkin.core.annotation.UpdateSessionAuthentication;
import org.syratra.boot.calkin.core.config.AbstractReactiveWebSecurityConfigurerAdapter;
import org.syratra.boot.calkin.core.exception.handler.DefaultReactiveGlobalExceptionHandler;
import org.syratra.boot.calkin.core.lock.UserLock;
import org.syratra.boot.calkin.core.security.controller.DefaultReactiveLoginController;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;
import org.syratra.boot.calkin.core.utils.ReactiveSecurityUtils;

import reactor.core.publisher.Mono;

/**
 * The header-name property makes the session id travel in X-Auth-Token, which the tests both read
 * from responses and send back as SESSION_HEADER.
 */
@SpringBootTest(classes = ReactiveSpringSecurityTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.main.web-application-type=reactive", "server.servlet.session.header.name=" + ReactiveSpringSecurityTest.SESSION_HEADER})
class ReactiveSpringSecurityTest {

    static final String SESSION_HEADER = "X-Auth-Token";

    // A concurrent set, because /grant adds to it on a server thread while user lookups read it.
    static final Set<String> VIPS = ConcurrentHashMap.newKeySet();

    /** 以 off 开头的用户已禁用 */
    static final ReactiveUserDetailsService USERS = name -> Mono.just(new UserInfo<>(name, name, name, "{noop}pw",
            !name.startsWith("off"), true, true, true,
            AuthorityUtils.createAuthorityList(VIPS.contains(name) ? "ROLE_VIP" : "ROLE_USER")));

    /** 用户名唯一, 不与 redis 中其他测试的 session 混淆 */
    private final String name = "u" + System.nanoTime();

    // Holds the session id opened by the most recent attempt(). login() returns it only after
    // asserting success.
    private String sid;

    @Configuration
    @EnableAutoConfiguration(exclude = FlywayAutoConfiguration.class)
    @EnableWebConfig
    @EnableCaptchaConfig
    @EnableSpringSecurityConfig
    @EnableSpringSessionConfig
    @Import({Api.class, Advice.class})
    static class App extends AbstractReactiveWebSecurityConfigurerAdapter {
        @Bean
        ReactiveUserDetailsService users() {
            return USERS;
        }

        @Bean
        SecurityWebFilterChain springSecurityFilterChain(final ServerHttpSecurity http) {
            configure(http);
            // These rules are added after the adapter's configure(http): /vip requires role VIP,
            // and every other exchange requires authentication.
            http.authorizeExchange().pathMatchers("/vip").hasRole("VIP").anyExchange().authenticated();
            SecurityWebFilterChain chain = http.build();
            configure(chain);
            return chain;
        }

        @Override
        public ReactiveUserDetailsService getUserDetailsService() {
            return USERS;
        }
    }

    @RestController
    static class Api extends DefaultReactiveLoginController<String> {
        /**
         * The user value is the username itself. The tests expect /me to answer with it as $.data.
         */
        @Override
        protected Mono<String> loadUserByUsername(final String username) {
            return Mono.just(username);
        }

        @UserLock
        @GetMapping("/slow")
        public Mono<String> slow() {
            return Mono.delay(Duration.ofSeconds(1)).thenReturn("done");
        }

        @UpdateSessionAuthentication
        @PostMapping("/grant")
        public Mono<String> grant() {
            return ReactiveSecurityUtils.getCurrentUser().doOnNext(user -> VIPS.add(user.getUsername())).thenReturn("granted");
        }

        /**
         * Throws AccessDeniedException so the test can check that Advice answers it with 403 and
         * code 10008, just like the /vip rule does.
         */
        @GetMapping("/denied")
        public Mono<String> denied() {
            return Mono.error(new AccessDeniedException("denied"));
        }

        @GetMapping("/vip")
        public Mono<String> vip() {
            return Mono.just("vip");
        }
    }

    @RestControllerAdvice
    static class Advice extends DefaultReactiveGlobalExceptionHandler {
    }

    @Autowired
    private WebTestClient client;

    @Autowired
    private ReactiveSessionRepository<?> sessionRepository;

    // Each call opens a new session by loading the captcha image and then logs in within that
    // session. When rightCode is true, the code comes from the session attribute
    // KAPTCHA_SESSION_KEY. Otherwise the literal wrong is sent, which fails the captcha check.
    private WebTestClient.ResponseSpec attempt(final String password, final boolean rightCode) {
        sid = client.get().uri("/kaptcha.jpg").exchange().expectStatus().isOk()
                .returnResult(Void.class).getResponseHeaders().getFirst(SESSION_HEADER);
        String code = rightCode ? sessionRepository.findById(sid).block().getAttribute("KAPTCHA_SESSION_KEY") : "wrong";
        return client.post().uri("/login").header(SESSION_HEADER, sid).body(BodyInserters.fromFormData("username", name)
                .with("password", password).with("verifyCode", code)).exchange();
    }

    // Asserts code 10101 and the username echoed in $.data, then returns the session id that
    // attempt() stored.
    private String login() {
        attempt("pw", true).expectBody().jsonPath("$.code").isEqualTo("10101").jsonPath("$.data.username").isEqualTo(name);
        return sid;
    }

    @Test
    void formLoginAnswersJson() {
        // A wrong captcha with the right password gives 10002. A wrong password with the right
        // captcha gives 10003. The two failures are therefore told apart.
        attempt("pw", false).expectStatus().isUnauthorized().expectBody().jsonPath("$.code").isEqualTo("10002");
        attempt("bad", true).expectStatus().isUnauthorized().expectBody().jsonPath("$.code").isEqualTo("10003");
        client.get().uri("/me").exchange().expectBody().jsonPath("$.data").doesNotExist();
        // Anonymous access is answered by request kind. An XMLHttpRequest call gets a 403 with
        // JSON code 10006, while a request accepting text/html gets a 302 redirect.
        client.get().uri("/slow").header("X-Requested-With", "XMLHttpRequest").exchange()
                .expectStatus().isForbidden().expectBody().jsonPath("$.code").isEqualTo("10006");
        client.get().uri("/slow").header("Accept", "text/html,*/*;q=0.8").exchange().expectStatus().isFound();
        String sid = login();
        client.get().uri("/me").header(SESSION_HEADER, sid).exchange().expectBody().jsonPath("$.data").isEqualTo(name);
        // The user holds only ROLE_USER, so both the /vip rule and the thrown exception end in 403
        // with code 10008.
        client.get().uri("/vip").header(SESSION_HEADER, sid).exchange()
                .expectStatus().isForbidden().expectBody().jsonPath("$.code").isEqualTo("10008");
        client.get().uri("/denied").header(SESSION_HEADER, sid).exchange()
                .expectStatus().isForbidden().expectBody().jsonPath("$.code").isEqualTo("10008");
        // After logout answers 10102, the old session id no longer resolves a user on /me.
        client.post().uri("/logout").header(SESSION_HEADER, sid).exchange().expectBody().jsonPath("$.code").isEqualTo("10102");
        client.get().uri("/me").header(SESSION_HEADER, sid).exchange().expectBody().jsonPath("$.data").doesNotExist();
    }

    @Test
    void sessionByCookieUserLockAndUpdate() throws Exception {
        String sid = login();
        client.get().uri("/me").cookie("SESSION", sid).exchange().expectBody().jsonPath("$.data").isEqualTo(name);
        CompletableFuture<?> first = CompletableFuture.runAsync(() -> client.get().uri("/slow").header(SESSION_HEADER, sid)
                .exchange().expectStatus().isOk());
        // The pause lets the background call take the user lock first. The second call by the same
        // user must then get a 400 with the lock message while the first is still inside its
        // one-second delay.
        Thread.sleep(300);
        client.get().uri("/slow").header(SESSION_HEADER, sid).exchange().expectStatus().isBadRequest()
                .expectBody().jsonPath("$.message").isEqualTo("当前请求同一时间只可执行一个请求");
        // Joining here makes sure the background call's 200 assertion has run before the test
        // continues.
        first.join();
        // The session id is unchanged across the grant, so /vip passing shows the session's
        // authentication now holds ROLE_VIP.
        client.post().uri("/grant").header(SESSION_HEADER, sid).exchange().expectStatus().isOk();
        client.get().uri("/vip").header(SESSION_HEADER, sid).exchange().expectStatus().isOk();
    }

    @Test
    void securityUtilsRefuseDisabledAndSkipUnauthenticated() {
        // Names starting with off load as disabled, so refreshing the authentication for one must
        // raise DisabledException.
        assertThrows(DisabledException.class, () -> ReactiveSecurityUtils.attemptUpdateAuthentication("off" + name).block());
        // The two-argument token is unauthenticated, and with it in the context getCurrentUser
        // completes empty, so block() returns null.
        assertNull(ReactiveSecurityUtils.getCurrentUser().contextWrite(ReactiveSecurityContextHolder.withAuthentication(
                new UsernamePasswordAuthenticationToken(name, "pw"))).block());
    }
}
