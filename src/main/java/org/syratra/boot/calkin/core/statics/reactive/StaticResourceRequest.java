/*
 * Builds a WebFlux exchange matcher for Spring Boot's common static resource locations. The single
 * INSTANCE creates a new matcher on each atCommonLocations call. Each matcher wraps one path
 * pattern matcher per pattern of every location, combined so that any one match suffices.
 */
package org.syratra.boot.calkin.core.statics.reactive;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.security.StaticResourceLocation;
import org.springframework.security.web.server.util.matcher.OrServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.PathPatternParserServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 静态资源请求匹配 (webflux)
 */
public final class StaticResourceRequest {

    public static final StaticResourceRequest INSTANCE = new StaticResourceRequest();

    private StaticResourceRequest() {
    }

    /**
     * 匹配常用的静态资源位置 (css, js, images, webjars, favicon)
     */
    public StaticResourceServerWebExchange atCommonLocations() {
        // values() passes every constant the StaticResourceLocation enum defines.
        return new StaticResourceServerWebExchange(StaticResourceLocation.values());
    }

    /**
     * 静态资源位置的请求匹配器
     */
    public static final class StaticResourceServerWebExchange implements ServerWebExchangeMatcher {

        private final ServerWebExchangeMatcher delegate;

        private StaticResourceServerWebExchange(final StaticResourceLocation... locations) {
            // Each location can contribute several patterns, each with its own matcher; for
            // example, a location with two patterns adds two matchers to the list.
            List<ServerWebExchangeMatcher> matchers = Arrays.stream(locations).flatMap(StaticResourceLocation::getPatterns)
                    .<ServerWebExchangeMatcher>map(PathPatternParserServerWebExchangeMatcher::new).collect(Collectors.toList());
            // The OR matcher tries the matchers in list order and reports a match on the first
            // that succeeds.
            this.delegate = new OrServerWebExchangeMatcher(matchers);
        }

        @Override
        public Mono<MatchResult> matches(final ServerWebExchange exchange) {
            return this.delegate.matches(exchange);
        }

    }
}
