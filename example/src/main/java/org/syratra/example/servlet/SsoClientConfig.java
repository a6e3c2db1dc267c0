/*
 * Under the sso profile, turns the application into an OAuth2 SSO client through the library base
 * class and annotation, and requires authentication for every request. It is also a controller:
 * /sso/user returns the signed-in user.
 */
package org.syratra.example.servlet;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.syratra.boot.calkin.core.oauth2.annotation.EnableOauth2SsoConfig;
import org.syratra.boot.calkin.core.oauth2.config.client.AbstractOAuth2SsoDefaultConfiguration;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;
import org.syratra.boot.calkin.core.utils.SecurityUtils;

/**
 * sso profile: 作为 SSO 客户端登录到授权服务器(见 application-sso.yml), 其余请求需登录
 */
@Configuration
@Profile("sso")
@EnableOauth2SsoConfig
@RestController
public class SsoClientConfig extends AbstractOAuth2SsoDefaultConfiguration {

    /**
     * ObjectProvider defers the lookup and allows the bean to be absent.
     */
    private final ObjectProvider<UserDetailsService> userDetailsService;

    public SsoClientConfig(final ObjectProvider<UserDetailsService> userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    @Override
    protected void configure(final HttpSecurity http) throws Exception {
        super.configure(http);
        // Added after the library defaults; every request not matched earlier must be
        // authenticated.
        http.authorizeRequests().anyRequest().authenticated();
    }

    @Override
    public UserDetailsService getUserDetailsService() {
        // getIfAvailable returns null when no UserDetailsService bean exists.
        return userDetailsService.getIfAvailable();
    }

    /**
     * 需登录的页面: 显示 SSO 登录的用户
     */
    @GetMapping("/sso/user")
    public UserInfo<?> user() {
        // Returns the principal that the SSO login placed in the security context.
        return SecurityUtils.getCurrentUser();
    }
}
