/*
 * Starts one application that is both an authorization server and a resource server. The client
 * details, authorization code, approval and token stores are all set to JDBC over an H2 schema
 * loaded from the classpath. The first test drives the authorization-code grant through MockMvc:
 * client row insert, authorize request, approval, code exchange, then a protected call with the
 * token. After each step it counts rows in the store tables. The second test loads only the
 * authorization server configuration with the JWT token store and checks that the configured
 * signing key reaches the JwtAccessTokenConverter.
 */
package org.syratra.boot.calkin.core.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.provider.token.AccessTokenConverter;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.syratra.boot.calkin.core.oauth2.annotation.EnableAuthorizationServerConfig;
import org.syratra.boot.calkin.core.oauth2.annotation.EnableResourceServerConfig;
import org.syratra.boot.calkin.core.oauth2.config.authorization.DefaultOAuth2AuthorizationServerConfiguration;
import org.syratra.boot.calkin.core.oauth2.config.resource.AbstractResourceServerConfigurer;
import org.syratra.boot.calkin.core.oauth2.properties.Oauth2AuthorizationServerProperties;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;
import org.syratra.boot.calkin.core.utils.SecurityUtils;

/**
 * 授权服务器的四种JDBC存储(用随库发布的表结构)及资源服务器: 授权码流程
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:h2:mem:oauth2;MODE=MySQL;DB_CLOSE_DELAY=-1",
        "spring.datasource.schema=classpath:oauth2/schema.sql", "spring.flyway.enabled=false",
        "oauth2.authorization-server.client-details-service-type=JDBC",
        "oauth2.authorization-server.authorization-code-services-type=JDBC",
        "oauth2.authorization-server.approval-store-type=JDBC",
        "oauth2.authorization-server.token-store-type=JDBC"})
@AutoConfigureMockMvc
class JdbcAuthorizationServerTest {

    // The same value is inserted as the client's registered redirect URI and sent in both the
    // authorize and the token requests.
    private static final String REDIRECT_URI = "http://localhost/cb";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void authorizationCodeFlowKeepsEverythingInJdbc() throws Exception {
        // The {noop} prefix tells Spring Security's delegating password encoder that the secret is
        // stored as plain text. The client is limited to the authorization_code grant and the read
        // scope.
        jdbcTemplate.update("INSERT INTO oauth_client_details (client_id, client_secret, scope, authorized_grant_types,"
                + " web_server_redirect_uri) VALUES ('app', '{noop}secret', 'read', 'authorization_code', ?)", REDIRECT_URI);
        // The second argument is the user id that the protected endpoint returns, which is why the
        // final response body is "7".
        UserInfo<String> alice = new UserInfo<>("alice", "7", "alice", "N/A", true, true, true, true,
                AuthorityUtils.createAuthorityList("ROLE_USER"));
        // No login step runs, so each MockMvc call below carries this authenticated principal
        // explicitly.
        UsernamePasswordAuthenticationToken login = new UsernamePasswordAuthenticationToken(alice, null, alice.getAuthorities());

        // The first GET is forwarded to the approval page, and its cookies carry the session that
        // links the following approval POST to this pending request.
        Cookie[] session = mockMvc.perform(get("/oauth/authorize").principal(login).param("response_type", "code")
                .param("client_id", "app").param("redirect_uri", REDIRECT_URI))
                .andExpect(forwardedUrl("/oauth/confirm_access")).andReturn().getResponse().getCookies();
        // Approving the read scope redirects to the redirect URI with the code in the query
        // string. Each of the approval and the code is written as one row.
        String redirect = mockMvc.perform(post("/oauth/authorize").principal(login).cookie(session)
                .param("user_oauth_approval", "true").param("scope.read", "true"))
                .andReturn().getResponse().getRedirectedUrl();
        assertEquals(1, count("oauth_approvals"));
        assertEquals(1, count("oauth_code"));

        String token = mockMvc.perform(post("/oauth/token").header("Authorization", "Basic YXBwOnNlY3JldA==")
                .param("grant_type", "authorization_code").param("redirect_uri", REDIRECT_URI)
                .param("code", redirect.substring(redirect.indexOf("code=") + 5)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Redeeming the code deletes its row, and the issued access token is stored as one row.
        assertEquals(0, count("oauth_code"));
        assertEquals(1, count("oauth_access_token"));

        // access_token is read from the JSON token response and sent as a bearer token; the
        // endpoint answers with the id of the user who approved.
        mockMvc.perform(get("/api/user").header("Authorization", "Bearer " + JSON.parseObject(token).getString("access_token")))
                .andExpect(content().string("7"));
        mockMvc.perform(get("/api/user")).andExpect(status().isUnauthorized());
    }

    @Test
    void jwtTokensAreSignedWithTheConfiguredKey() {
        new ApplicationContextRunner().withUserConfiguration(JwtProperties.class, DefaultOAuth2AuthorizationServerConfiguration.class)
                .withPropertyValues("oauth2.authorization-server.token-store-type=JWT",
                        "oauth2.authorization-server.jwt-signing-key=configured-key")
                .run(context -> assertEquals("configured-key",
                        ((JwtAccessTokenConverter) context.getBean(AccessTokenConverter.class)).getKey().get("value")));
    }

    // Has no body; its annotation enables binding of Oauth2AuthorizationServerProperties for the
    // context runner above.
    @EnableConfigurationProperties(Oauth2AuthorizationServerProperties.class)
    static class JwtProperties {
    }

    private int count(final String table) {
        // Returns the row count of the named store table; it is used after each step of the flow.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class);
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableAuthorizationServerConfig
    @EnableResourceServerConfig
    @RestController
    static class App extends AbstractResourceServerConfigurer {

        @Override
        public void configure(final HttpSecurity http) throws Exception {
            http.requestMatchers().antMatchers("/api/**").and().authorizeRequests().anyRequest().authenticated();
        }

        @GetMapping("/api/user")
        public String user() {
            // Returns the user id of the current principal as SecurityUtils converts it, which is
            // "7" in the flow above.
            return SecurityUtils.getCurrentUser().getUserId();
        }
    }
}
