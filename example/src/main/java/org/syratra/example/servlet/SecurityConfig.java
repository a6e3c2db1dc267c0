package org.syratra.example.servlet;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.config.annotation.ObjectPostProcessor;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.access.expression.DefaultWebSecurityExpressionHandler;
import org.springframework.security.web.access.expression.ExpressionBasedFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.syratra.boot.calkin.core.config.AbstractWebSecurityConfigurerAdapter;
import org.syratra.boot.calkin.core.security.matcher.CompsiteFilterInvocationSecurityMetadataSource;
import org.syratra.boot.calkin.core.security.matcher.MatcherInfo;
import org.syratra.boot.calkin.core.security.matcher.MetaDataService;

/**
 * 安全配置: 库的默认配置, /slow 和 /grant 需登录, 再加上 {@link MetaDataService} 给出的 URL 权限
 */
@Configuration
@Profile("!sso")
public class SecurityConfig extends AbstractWebSecurityConfigurerAdapter {

    private final ExampleUserDetailsService userDetailsService;

    private final MetaDataService metaDataService;

    public SecurityConfig(final ExampleUserDetailsService userDetailsService, final MetaDataService metaDataService) {
        this.userDetailsService = userDetailsService;
        this.metaDataService = metaDataService;
    }

    @Override
    protected void configure(final HttpSecurity http) throws Exception {
        // Library defaults go first; the rules below are added on top.
        super.configure(http);
        // The post-processor runs when FilterSecurityInterceptor is created, by which point the
        // antMatchers rules have become its metadata source.
        http.authorizeRequests().antMatchers("/slow", "/grant").authenticated()
                .withObjectPostProcessor(new ObjectPostProcessor<FilterSecurityInterceptor>() {
                    @Override
                    public <O extends FilterSecurityInterceptor> O postProcess(final O interceptor) {
                        // MetaDataService 的规则在前, 先于上面的规则判定
                        LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> map = new LinkedHashMap<>();
                        for (MatcherInfo info : metaDataService.findMatchers()) {
                            map.put(new AntPathRequestMatcher(info.getMatcherUrl(), info.getMatcherHttp()),
                                    org.springframework.security.access.SecurityConfig.createList(info.getMatcherParameter()));
                        }
                        CompsiteFilterInvocationSecurityMetadataSource source = new CompsiteFilterInvocationSecurityMetadataSource();
                        source.setMetadataSource(new ExpressionBasedFilterInvocationSecurityMetadataSource(map,
                                new DefaultWebSecurityExpressionHandler()));
                        // Adds the source built from the antMatchers rules, after the
                        // MetaDataService source.
                        source.setMetadataSource(interceptor.getSecurityMetadataSource());
                        // Replaces the interceptor's source with the composite; without this the
                        // MetaDataService rules would never be consulted.
                        interceptor.setSecurityMetadataSource(source);
                        return interceptor;
                    }
                });
    }

    @Override
    public UserDetailsService getUserDetailsService() {
        // Authentication loads users from the example user service.
        return userDetailsService;
    }

    /**
     * URL 权限, 实际应用中来自数据库
     */
    @Bean
    public static MetaDataService metaDataService() {
        // The lambda implements MetaDataService, and List.of returns a fixed one-element list. The
        // method is static so the bean can exist before this configuration is instantiated, which
        // lets the constructor above receive it.
        return () -> List.of(new MatcherInfo() {
            public String getMatcherUrl() { return "/vip/**"; }
            public String getMatcherHttp() { return null; }
            public String getMatcherParameter() { return "hasRole('VIP')"; }
            public String getMatcherMethod() { return null; }
        });
    }
}
