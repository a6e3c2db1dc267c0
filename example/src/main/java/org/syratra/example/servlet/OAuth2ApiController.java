/*
 * Token-accessed API endpoints, active whenever the sso profile is off. One greets the
 * authenticated principal by name. The other converts the user part of the OAuth2 authentication
 * into a map through the library converter.
 */
package org.syratra.example.servlet;

import java.security.Principal;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.syratra.boot.calkin.core.oauth2.converter.PrincipalAuthenticationConverter;

/**
 * 用令牌访问的接口
 */
@RestController
@Profile("!sso")
public class OAuth2ApiController {

    private final PrincipalAuthenticationConverter principalAuthenticationConverter;

    public OAuth2ApiController(final PrincipalAuthenticationConverter principalAuthenticationConverter) {
        this.principalAuthenticationConverter = principalAuthenticationConverter;
    }

    /**
     * 令牌的用户名, client_credentials 令牌时为客户端 id
     */
    @GetMapping("/api/hello")
    public String hello(final Principal principal) {
        // Spring MVC resolves the Principal argument from the current authentication.
        return "hello " + principal.getName();
    }

    /**
     * 令牌用户的 principal 信息, 即 sso 客户端的 security.oauth2.resource.user-info-uri
     */
    @GetMapping("/api/user")
    public Map<String, ?> user(final OAuth2Authentication authentication) {
        // For a client_credentials token there is no user authentication, so getUserAuthentication
        // yields null and the converter receives null.
        return principalAuthenticationConverter.convertUserAuthentication(authentication.getUserAuthentication());
    }
}
