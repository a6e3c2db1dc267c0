/*
 * Tests the servlet security setup against a running server: captcha form login with JSON answers,
 * sessions by header or cookie, @UserLock, and role refresh through @UpdateSessionAuthentication.
 * The /vip rule comes from a MetaDataService, whose entries are compiled into expression-based
 * metadata. That metadata is combined with the authorizeRequests() rules in a composite source on
 * the FilterSecurityInterceptor. attempt() opens a session by loading the captcha, reads the
 * expected code from the session repository and posts the login. login() returns the session id
 * from the login response. USERS reads the static VIPS set on each lookup.
 */
package org.syratra.boot.calkin.core.security;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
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
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.config.annotation.ObjectPostProcessor;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.access.expression.DefaultWebSecurityExpressionHandler;
import org.springframework.security.web.access.expression.ExpressionBasedFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.session.SessionRepository;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.reactive.function.BodyInserters;
import org.syratra.boot.calkin.core.annotation.EnableCaptchaConfig;
import org.syratra.boot.calkin.core.annotation.EnableSpringSecurityConfig;
import org.syratra.boot.calkin.core.annotation.EnableSpringSessionConfig;
import org.syratra.boot.calkin.core.annotation.EnableWebConfig;
import org.syratra.boot.calkin.core.annotation.UpdateSessionAuthentication;
import org.syratra.boot.calkin.core.config.AbstractWebSecurityConfigurerAdapter;
import org.syratra.boot.calkin.core.exception.handler.DefaultGlobalExceptionHandler;
import org.syratra.boot.calkin.core.lock.UserLock;
import org.syratra.boot.calkin.core.security.controller.DefaultLoginController;
import org.syratra.boot.calkin.core.security.matcher.CompsiteFilterInvocationSecurityMetadataSource;
import org.syratra.boot.calkin.core.security.matcher.MatcherInfo;
import org.syratra.boot.calkin.core.security.matcher.MetaDataService;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;
import org.syratra.boot.calkin.core.utils.SecurityUtils;

@SpringBootTest(classes = SpringSecurityTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "server.servlet.session.header.name=" + SpringSecurityTest.SESSION_HEADER)
class SpringSecurityTest {

    static final String SESSION_HEADER = "X-Auth-Token";

    /**
     * A concurrent set, because the /grant handlers write it on server threads while USERS reads
     * it.
     */
    static final Set<String> VIPS = ConcurrentHashMap.newKeySet();

    /** 用户名唯一, 不与 redis 中其他测试的 session 混淆 */
    private final String name = "u" + System.nanoTime();

    /**
     * Every name loads with password pw. The role is ROLE_VIP once the name is in VIPS and
     * ROLE_USER otherwise, so a grant changes the role only when the user is loaded again.
     */
    static final UserDetailsService USERS = name -> new UserInfo<>(name, name, name, "{noop}pw",
            AuthorityUtils.createAuthorityList(VIPS.contains(name) ? "ROLE_VIP" : "ROLE_USER"));

    @Configuration
    @EnableAutoConfiguration(exclude = FlywayAutoConfiguration.class)
    @EnableWebConfig
    @EnableCaptchaConfig
    @EnableSpringSecurityConfig
    @EnableSpringSessionConfig
    @Import({Api.class, Advice.class})
    static class App extends AbstractWebSecurityConfigurerAdapter {
        @Bean
        UserDetailsService users() {
            return USERS;
        }

        // Because the method is static, the call inside configure() runs it directly and builds a
        // fresh list rather than fetching the registered bean.
        @Bean
        static MetaDataService metaDataService() {
            // There is a single rule: URL /vip, guarded by the expression hasRole('VIP'). The HTTP
            // method is null, so the Ant matcher built from it accepts any method.
            return () -> List.of(new MatcherInfo() {
                public String getMatcherUrl() { return "/vip"; }
                public String getMatcherHttp() { return null; }
                public String getMatcherParameter() { return "hasRole('VIP')"; }
                public String getMatcherMethod() { return null; }
            });
        }

        @Override
        protected void configure(final HttpSecurity http) throws Exception {
            super.configure(http);
            // On top of the adapter's own rules, every request must be authenticated. The
            // post-processor then replaces the metadata source of the interceptor that this
            // builds.
            http.authorizeRequests().anyRequest().authenticated()
                    .withObjectPostProcessor(new ObjectPostProcessor<FilterSecurityInterceptor>() {
                        @Override
                        public <O extends FilterSecurityInterceptor> O postProcess(final O interceptor) {
                            // The LinkedHashMap keeps the rules in the order findMatchers returns
                            // them, which is the order in which their matchers are tried.
                            LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> map = new LinkedHashMap<>();
                            // Each MatcherInfo becomes an Ant path matcher on its URL and HTTP
                            // method. That matcher is mapped to the info's parameter as a single
                            // expression attribute.
                            metaDataService().findMatchers().forEach(info -> map.put(new AntPathRequestMatcher(
                                    info.getMatcherUrl(), info.getMatcherHttp()), SecurityConfig.createList(info.getMatcherParameter())));
                            CompsiteFilterInvocationSecurityMetadataSource source = new CompsiteFilterInvocationSecurityMetadataSource();
                            // The MetaDataService rules are added first and the interceptor's
                            // existing authorizeRequests() source second.
                            source.setMetadataSource(new ExpressionBasedFilterInvocationSecurityMetadataSource(map,
                                    new DefaultWebSecurityExpressionHandler()));
                            source.setMetadataSource(interceptor.getSecurityMetadataSource());
                            interceptor.setSecurityMetadataSource(source);
                            return interceptor;
                        }
                    });
        }

        @Override
        public UserDetailsService getUserDetailsService() {
            return USERS;
        }
    }

    @RestController
    static class Api extends DefaultLoginController<String> {
        @Override
        protected String loadUserByUsername(final String username) {
            return username;
        }

        @UserLock
        @GetMapping("/slow")
        public String slow() throws InterruptedException {
            Thread.sleep(1000);
            return "done";
        }

        @UpdateSessionAuthentication
        @PostMapping("/grant")
        public String grant() {
            VIPS.add(SecurityUtils.getCurrentUser().getUsername());
            return "granted";
        }

        /**
         * The authentication is refreshed for the user named by the first argument, the path
         * variable. With changeSessionId the response carries a new session id, and the last test
         * requires that id to differ from the old one.
         */
        @UpdateSessionAuthentication(username = "args[0]", changeSessionId = true)
        @PostMapping("/grant/{user}")
        public String grantUser(@PathVariable final String user) {
            VIPS.add(user);
            return "granted";
        }

        @GetMapping("/vip")
        public String vip() {
            return "vip";
        }
    }

    @RestControllerAdvice
    static class Advice extends DefaultGlobalExceptionHandler {
    }

    @Autowired
    private WebTestClient client;

    @Autowired
    private SessionRepository<?> sessionRepository;

    /**
     * Starts a session by loading the captcha and logs in within it. rightCode selects either the
     * code stored under KAPTCHA_SESSION_KEY or the literal wrong.
     */
    private WebTestClient.ResponseSpec attempt(final String username, final String password, final boolean rightCode) {
        String sid = client.get().uri("/kaptcha.jpg").exchange().expectStatus().isOk()
                .returnResult(Void.class).getResponseHeaders().getFirst(SESSION_HEADER);
        String code = rightCode ? sessionRepository.findById(sid).getAttribute("KAPTCHA_SESSION_KEY") : "wrong";
        return client.post().uri("/login").header(SESSION_HEADER, sid).body(BodyInserters.fromFormData("username", username)
                .with("password", password).with("verifyCode", code)).exchange();
    }

    private String login(final String username) {
        // Unlike the reactive test, the returned id is read from the login response header rather
        // than reused from the captcha request.
        return attempt(username, "pw", true).expectBody().jsonPath("$.code").isEqualTo("10101")
                .jsonPath("$.data.username").isEqualTo(username).returnResult().getResponseHeaders().getFirst(SESSION_HEADER);
    }

    @Test
    void formLoginAnswersJson() {
        // A wrong captcha with the right password gives 10002. A wrong password with the right
        // captcha gives 10003.
        attempt(name, "pw", false).expectStatus().isUnauthorized().expectBody().jsonPath("$.code").isEqualTo("10002");
        attempt(name, "bad", true).expectStatus().isUnauthorized().expectBody().jsonPath("$.code").isEqualTo("10003");
        client.get().uri("/me").exchange().expectBody().jsonPath("$.data").doesNotExist();
        // On anonymous /slow, an XMLHttpRequest gets a 403 with JSON code 10006, and a request
        // accepting text/html gets a 302 redirect.
        client.get().uri("/slow").header("X-Requested-With", "XMLHttpRequest").exchange()
                .expectStatus().isForbidden().expectBody().jsonPath("$.code").isEqualTo("10006");
        client.get().uri("/slow").header("Accept", "text/html,*/*;q=0.8").exchange().expectStatus().isFound();
        String sid = login(name);
        client.get().uri("/me").header(SESSION_HEADER, sid).exchange().expectBody().jsonPath("$.data").isEqualTo(name);
        // Logout answers 10102, after which the same session id no longer resolves a user on /me.
        client.post().uri("/logout").header(SESSION_HEADER, sid).exchange().expectBody().jsonPath("$.code").isEqualTo("10102");
        client.get().uri("/me").header(SESSION_HEADER, sid).exchange().expectBody().jsonPath("$.data").doesNotExist();
    }

    @Test
    void metaDataServiceDecidesUrl() {
        // A ROLE_USER login is refused on /vip with 403 and code 10008.
        // anyRequest().authenticated() alone would let it through, so the refusal comes from the
        // MetaDataService rule.
        client.get().uri("/vip").header(SESSION_HEADER, login(name)).exchange()
                .expectStatus().isForbidden().expectBody().jsonPath("$.code").isEqualTo("10008");
    }

    @Test
    void sessionByCookieUserLockAndUpdate() throws Exception {
        String sid = login(name);
        client.get().uri("/me").cookie("SESSION", sid).exchange().expectBody().jsonPath("$.data").isEqualTo(name);
        CompletableFuture<?> first = CompletableFuture.runAsync(() -> client.get().uri("/slow").header(SESSION_HEADER, sid)
                .exchange().expectStatus().isOk());
        // The pause gives the background /slow call time to take the user lock. The second call by
        // the same user must then get a 400 with the lock message.
        Thread.sleep(300);
        client.get().uri("/slow").header(SESSION_HEADER, sid).exchange().expectStatus().isBadRequest()
                .expectBody().jsonPath("$.message").isEqualTo("当前请求同一时间只可执行一个请求");
        first.join();
        // The session id is reused here, so /vip passing after the grant shows the session's
        // authentication now holds ROLE_VIP.
        client.post().uri("/grant").header(SESSION_HEADER, sid).exchange().expectStatus().isOk();
        client.get().uri("/vip").header(SESSION_HEADER, sid).exchange().expectStatus().isOk();
    }

    @Test
    void namedUserUpdateReauthenticatesTheCurrentSession() {
        String sid = login(name);
        // The grant names the logged-in user in the path. The response header must hold a new
        // session id that differs from sid and already passes /vip.
        String newSid = client.post().uri("/grant/" + name).header(SESSION_HEADER, sid).exchange().expectStatus().isOk()
                .returnResult(Void.class).getResponseHeaders().getFirst(SESSION_HEADER);
        assertThat(newSid).isNotNull().isNotEqualTo(sid);
        client.get().uri("/vip").header(SESSION_HEADER, newSid).exchange().expectStatus().isOk();
    }
}
