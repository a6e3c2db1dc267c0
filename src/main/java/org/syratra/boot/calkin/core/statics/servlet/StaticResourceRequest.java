/*
 * Builds a servlet request matcher for Spring Boot's common static resource locations. The single
 * INSTANCE creates a new matcher on each atCommonLocations call. Each matcher wraps one Ant path
 * matcher per pattern of every location, combined so that any one match suffices.
 */
package org.syratra.boot.calkin.core.statics.servlet;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.security.StaticResourceLocation;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * 静态资源请求匹配 (servlet)
 */
public final class StaticResourceRequest {

    public static final StaticResourceRequest INSTANCE = new StaticResourceRequest();

    private StaticResourceRequest() {
    }

    /**
     * 匹配常用的静态资源位置 (css, js, images, webjars, favicon)
     */
    public StaticResourceRequestMatcher atCommonLocations() {
        // values() passes every constant the StaticResourceLocation enum defines.
        return new StaticResourceRequestMatcher(StaticResourceLocation.values());
    }

    /**
     * 静态资源位置的请求匹配器
     */
    public static final class StaticResourceRequestMatcher implements RequestMatcher {

        private final RequestMatcher delegate;

        private StaticResourceRequestMatcher(final StaticResourceLocation... locations) {
            // Each location can contribute several patterns, each with its own Ant matcher; for
            // example, a location with two patterns adds two matchers.
            List<RequestMatcher> matchers = Arrays.stream(locations).flatMap(StaticResourceLocation::getPatterns)
                    .<RequestMatcher>map(AntPathRequestMatcher::new).collect(Collectors.toList());
            // The OR matcher returns true as soon as any pattern matches the request path.
            this.delegate = new OrRequestMatcher(matchers);
        }

        @Override
        public boolean matches(final HttpServletRequest request) {
            return this.delegate.matches(request);
        }

    }
}
