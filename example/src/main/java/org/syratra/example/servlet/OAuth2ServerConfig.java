package org.syratra.example.servlet;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.syratra.boot.calkin.core.oauth2.annotation.EnableAuthorizationServerConfig;
import org.syratra.boot.calkin.core.oauth2.annotation.EnableResourceServerConfig;
import org.syratra.boot.calkin.core.oauth2.config.resource.AbstractResourceServerConfigurer;

/**
 * OAuth2 授权服务器(客户端见 oauth2.authorization-server.*)及资源服务器: /api/** 需要令牌; sso profile 下不启用
 */
@Configuration
@Profile("!sso")
@EnableAuthorizationServerConfig
@EnableResourceServerConfig
public class OAuth2ServerConfig extends AbstractResourceServerConfigurer {

    @Override
    public void configure(final HttpSecurity http) throws Exception {
        http.requestMatchers().antMatchers("/api/**").and().authorizeRequests().anyRequest().authenticated();
    }
}
