/*
 * Adds OAuth2 single sign-on to an HttpSecurity. A client authentication filter bound to the
 * configured login path loads the user through the user-info RestTemplate and the resource server
 * token services. These beans are fetched from the application context only when configure runs,
 * so they must exist by then. Requests of any kind that need authentication are sent to the login
 * path. The filter is inserted after the pre-authenticated processing filter during the builder's
 * own configure phase.
 */
package org.syratra.boot.calkin.core.oauth2.config.client;

import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2SsoProperties;
import org.springframework.boot.autoconfigure.security.oauth2.resource.UserInfoRestTemplateFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.security.config.annotation.SecurityConfigurerAdapter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.client.filter.OAuth2ClientAuthenticationProcessingFilter;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;

/**
 * SSO登录: 在{@code security.oauth2.sso.login-path}上用授权服务器的令牌登录, 未登录时默认转到该路径
 */
public class SsoSecurityConfigurer {

    private final ApplicationContext applicationContext;

    public SsoSecurityConfigurer(final ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void configure(final HttpSecurity http) throws Exception {
        String loginPath = applicationContext.getBean(OAuth2SsoProperties.class).getLoginPath();
        // The filter acts only on requests to loginPath.
        OAuth2ClientAuthenticationProcessingFilter filter = new OAuth2ClientAuthenticationProcessingFilter(loginPath);
        filter.setRestTemplate(applicationContext.getBean(UserInfoRestTemplateFactory.class).getUserInfoRestTemplate());
        filter.setTokenServices(applicationContext.getBean(ResourceServerTokenServices.class));
        // Lets the filter publish authentication events through the application context.
        filter.setApplicationEventPublisher(applicationContext);
        http.exceptionHandling()
                .defaultAuthenticationEntryPointFor(new LoginUrlAuthenticationEntryPoint(loginPath), AnyRequestMatcher.INSTANCE);
        http.apply(new SecurityConfigurerAdapter<DefaultSecurityFilterChain, HttpSecurity>() {
            @Override
            public void configure(final HttpSecurity builder) {
                // 会话认证策略在配置阶段才可取得
                filter.setSessionAuthenticationStrategy(builder.getSharedObject(SessionAuthenticationStrategy.class));
                builder.addFilterAfter(filter, AbstractPreAuthenticatedProcessingFilter.class);
            }
        });
    }
}
