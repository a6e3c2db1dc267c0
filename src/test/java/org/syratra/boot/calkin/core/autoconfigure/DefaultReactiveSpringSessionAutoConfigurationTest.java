/*
 * Checks that the reactive Spring Session auto-configuration starts and provides one
 * HeaderOrCookieWebSessionIdResolver even when no session header or cookie name property is set.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisReactiveAutoConfiguration;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.syratra.boot.calkin.core.config.EnabledSpringSessionAutoConfig;
import org.syratra.boot.calkin.core.session.resolver.reactive.HeaderOrCookieWebSessionIdResolver;

class DefaultReactiveSpringSessionAutoConfigurationTest {

    @Test
    void startsWithoutSessionHeaderOrCookieName() {
        // The initializer gives the bean factory Boot's shared conversion service, which the plain
        // runner does not install. The Redis auto-configurations are loaded alongside the session
        // one, and EnabledSpringSessionAutoConfig and ServerProperties are registered as ordinary
        // beans. hasSingleBean also fails if the context could not start.
        new ReactiveWebApplicationContextRunner()
                .withInitializer(context -> context.getBeanFactory().setConversionService(ApplicationConversionService.getSharedInstance()))
                .withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class, RedisReactiveAutoConfiguration.class,
                        DefaultReactiveSpringSessionAutoConfiguration.class))
                .withUserConfiguration(EnabledSpringSessionAutoConfig.class, ServerProperties.class)
                .run(context -> assertThat(context).hasSingleBean(HeaderOrCookieWebSessionIdResolver.class));
    }
}
