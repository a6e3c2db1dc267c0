/*
 * Starts an application with web, security and OAuth2 SSO client configuration and covers three
 * parts of the client side. The first test checks that /login redirects to the configured
 * authorization endpoint with the client id and a callback to the local /login. The second builds
 * a principal_user entry with PrincipalAuthenticationConverter, embeds it in both a JWT claim and
 * an opaque-token attribute, and checks that SecurityUtils rebuilds the same user and flags from
 * either. The third saves, loads and removes an authorized client through
 * RedisOAuth2AuthorizedClientService.
 */
package org.syratra.boot.calkin.core.oauth2;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.core.authority.AuthorityUtils.NO_AUTHORITIES;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.test.web.servlet.MockMvc;
import org.syratra.boot.calkin.core.annotation.EnableSpringSecurityConfig;
import org.syratra.boot.calkin.core.annotation.EnableWebConfig;
import org.syratra.boot.calkin.core.oauth2.annotation.EnableOauth2SsoConfig;
import org.syratra.boot.calkin.core.oauth2.config.client.AbstractOAuth2SsoDefaultConfiguration;
import org.syratra.boot.calkin.core.oauth2.converter.PrincipalAuthenticationConverter;
import org.syratra.boot.calkin.core.security.oauth2.client.RedisOAuth2AuthorizedClientService;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;
import org.syratra.boot.calkin.core.utils.SecurityUtils;

/**
 * SSO客户端登录跳转, JWT及OAuth2 principal转为UserInfo, 授权客户端存于Redis
 */
@SpringBootTest(properties = {"spring.flyway.enabled=false",
        "security.oauth2.client.client-id=app", "security.oauth2.client.client-secret=secret",
        "security.oauth2.client.access-token-uri=http://auth.example/oauth/token",
        "security.oauth2.client.user-authorization-uri=http://auth.example/oauth/authorize",
        "security.oauth2.resource.user-info-uri=http://auth.example/api/user"})
@AutoConfigureMockMvc
class SsoClientTest {

    // Shared by the two later tests: a bearer token whose value "t" the Redis test reads back,
    // valid for 60 seconds from construction.
    private final OAuth2AccessToken accessToken = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "t",
            Instant.now(), Instant.now().plusSeconds(60));

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    @Test
    void ssoLoginGoesToTheAuthorizationServer() throws Exception {
        // Only the prefix is checked, so anything that follows the redirect URI does not affect
        // the result.
        mockMvc.perform(get("/login")).andExpect(header().string("Location",
                startsWith("http://auth.example/oauth/authorize?client_id=app&redirect_uri=http://localhost/login")));
    }

    @Test
    void jwtAndOAuth2PrincipalsBecomeUserInfoWithTheirOwnFlags() {
        // The account flags mix true and false so that the assertions below can show each one is
        // carried through rather than defaulted.
        UserInfo<Object> alice = new UserInfo<>(null, "7", "alice", "pw", true, true, false, false,
                AuthorityUtils.createAuthorityList("ROLE_USER"));
        // Only the principal_user entry of the converter's output is kept, and it is embedded
        // unchanged in both token forms.
        Object principal = new PrincipalAuthenticationConverter(Object.class).convertUserAuthentication(
                new UsernamePasswordAuthenticationToken(alice, null, alice.getAuthorities())).get("principal_user");
        // The Jwt is built directly and never decoded, so alg none needs no signature.
        Jwt jwt = Jwt.withTokenValue("t").header("alg", "none").claim("principal_user", principal).build();
        DefaultOAuth2AuthenticatedPrincipal opaque = new DefaultOAuth2AuthenticatedPrincipal(
                Map.of("principal_user", principal), NO_AUTHORITIES);
        // Each pass puts a different authentication type into the security context, a JWT one and
        // an opaque bearer-token one, both created with NO_AUTHORITIES.
        for (Authentication authentication : List.of(new JwtAuthenticationToken(jwt, NO_AUTHORITIES),
                new BearerTokenAuthentication(opaque, accessToken, NO_AUTHORITIES))) {
            SecurityContextHolder.getContext().setAuthentication(authentication);
            UserInfo<?> user = SecurityUtils.getCurrentUser();
            assertEquals("7", user.getUserId());
            assertTrue(user.isAccountNonExpired());
            assertFalse(user.isCredentialsNonExpired());
            assertFalse(user.isAccountNonLocked());
            // ROLE_USER can only come from the embedded user, since both authentications were
            // given NO_AUTHORITIES.
            assertEquals(Set.of("ROLE_USER"), AuthorityUtils.authorityListToSet(user.getAuthorities()));
        }
        // Clears the thread's security context so the last authentication does not carry over to
        // later code on the same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void authorizedClientIsSavedLoadedAndRemovedThroughRedis() {
        // Built directly over the context's RedisTemplate rather than taken from the context as a
        // bean.
        RedisOAuth2AuthorizedClientService service = new RedisOAuth2AuthorizedClientService(redisTemplate);
        ClientRegistration registration = ClientRegistration.withRegistrationId("calkin").clientId("app")
                .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
                .tokenUri("http://auth.example/oauth/token").build();
        // Stored under registration id calkin and the principal name; the load and remove calls
        // use the same pair.
        service.saveAuthorizedClient(new OAuth2AuthorizedClient(registration, "alice", accessToken),
                new TestingAuthenticationToken("alice", null));
        // The explicit type argument fixes the generic return type of loadAuthorizedClient so
        // getAccessToken can be called on it.
        assertEquals("t", service.<OAuth2AuthorizedClient>loadAuthorizedClient("calkin", "alice")
                .getAccessToken().getTokenValue());
        service.removeAuthorizedClient("calkin", "alice");
        // After removal the same lookup is expected to return null rather than throw.
        assertNull(service.loadAuthorizedClient("calkin", "alice"));
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableWebConfig
    @EnableSpringSecurityConfig
    @EnableOauth2SsoConfig
    static class App extends AbstractOAuth2SsoDefaultConfiguration {

        @Bean
        @Override
        public UserDetailsService getUserDetailsService() {
            return username -> {
                throw new UsernameNotFoundException(username);
            };
        }
    }
}
