/*
 * Resolves WebFlux session ids from a header first and from a cookie second. It writes or expires
 * the id through both, so a client using either one keeps the same session. Every operation first
 * asks the static resource matcher. A matching request resolves no ids and has nothing written or
 * expired, so static requests neither load nor create sessions.
 */
package org.syratra.boot.calkin.core.session.resolver.reactive;

import java.util.Collections;
import java.util.List;

import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher.MatchResult;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.session.CookieWebSessionIdResolver;
import org.springframework.web.server.session.HeaderWebSessionIdResolver;
import org.springframework.web.server.session.WebSessionIdResolver;
import org.syratra.boot.calkin.core.statics.reactive.StaticResourceRequest;

/**
 * webflux 的 session id 先从header中获取, 没有再从cookie中获取; 写入和失效时两者都处理
 * <p>
 * 静态资源请求不处理session
 */
public class HeaderOrCookieWebSessionIdResolver implements WebSessionIdResolver {

    private final HeaderWebSessionIdResolver headerWebSessionIdResolver;

    private final CookieWebSessionIdResolver cookieWebSessionIdResolver;

    private final StaticResourceRequest.StaticResourceServerWebExchange staticResourceServerWebExchange;

    public HeaderOrCookieWebSessionIdResolver(final HeaderWebSessionIdResolver headerWebSessionIdResolver,
                                              final CookieWebSessionIdResolver cookieWebSessionIdResolver,
                                              final StaticResourceRequest.StaticResourceServerWebExchange staticResourceServerWebExchange) {
        this.headerWebSessionIdResolver = headerWebSessionIdResolver;
        this.cookieWebSessionIdResolver = cookieWebSessionIdResolver;
        this.staticResourceServerWebExchange = staticResourceServerWebExchange;
    }

    @Override
    public List<String> resolveSessionIds(final ServerWebExchange exchange) {
        if (isStaticResource(exchange)) {
            // An empty list means no session is looked up for this request.
            return Collections.emptyList();
        }
        List<String> sessionIds = this.headerWebSessionIdResolver.resolveSessionIds(exchange);
        // Example: if the header carries id A and a cookie carries id B, only A is returned. The
        // cookie is read only when the header yields an empty list.
        return sessionIds.isEmpty() ? this.cookieWebSessionIdResolver.resolveSessionIds(exchange) : sessionIds;
    }

    @Override
    public void setSessionId(final ServerWebExchange exchange, final String sessionId) {
        if (!isStaticResource(exchange)) {
            // Both are set, so the id goes back both as a response header and as a cookie,
            // whichever way the client sent it.
            this.headerWebSessionIdResolver.setSessionId(exchange, sessionId);
            this.cookieWebSessionIdResolver.setSessionId(exchange, sessionId);
        }
    }

    @Override
    public void expireSession(final ServerWebExchange exchange) {
        if (!isStaticResource(exchange)) {
            // Both are cleared, so a client holding either the header value or the cookie loses
            // the session.
            this.headerWebSessionIdResolver.expireSession(exchange);
            this.cookieWebSessionIdResolver.expireSession(exchange);
        }
    }

    /**
     * 匹配器是同步完成的, 不能阻塞等待(webflux 线程禁止 block)
     */
    private boolean isStaticResource(final ServerWebExchange exchange) {
        // toFuture subscribes at once, and getNow(null) returns null if the matcher's Mono has not
        // completed yet. That null is then treated as no match, so the request is handled as
        // non-static.
        MatchResult matchResult = this.staticResourceServerWebExchange.matches(exchange).toFuture().getNow(null);
        return matchResult != null && matchResult.isMatch();
    }

}
