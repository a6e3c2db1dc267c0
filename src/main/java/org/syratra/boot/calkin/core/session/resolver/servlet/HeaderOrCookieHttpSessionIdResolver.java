/*
 * Resolves servlet session ids from a header first and from a cookie second. It writes or expires
 * the id through both, so a client using either one keeps the same session. Every operation first
 * checks the static resource matcher. A matching request resolves no ids and has nothing written
 * or expired, so static requests neither load nor create sessions.
 */
package org.syratra.boot.calkin.core.session.resolver.servlet;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.session.web.http.CookieHttpSessionIdResolver;
import org.springframework.session.web.http.HeaderHttpSessionIdResolver;
import org.springframework.session.web.http.HttpSessionIdResolver;
import org.syratra.boot.calkin.core.statics.servlet.StaticResourceRequest;

/**
 * session id 先从header中获取, 没有再从cookie中获取; 写入和失效时两者都处理
 * <p>
 * 静态资源请求不处理session
 */
public class HeaderOrCookieHttpSessionIdResolver implements HttpSessionIdResolver {

    private final HeaderHttpSessionIdResolver headerHttpSessionIdResolver;

    private final CookieHttpSessionIdResolver cookieHttpSessionIdResolver;

    private final StaticResourceRequest.StaticResourceRequestMatcher staticResourceRequestMatcher;

    public HeaderOrCookieHttpSessionIdResolver(final HeaderHttpSessionIdResolver headerHttpSessionIdResolver,
                                               final CookieHttpSessionIdResolver cookieHttpSessionIdResolver,
                                               final StaticResourceRequest.StaticResourceRequestMatcher staticResourceRequestMatcher) {
        this.headerHttpSessionIdResolver = headerHttpSessionIdResolver;
        this.cookieHttpSessionIdResolver = cookieHttpSessionIdResolver;
        this.staticResourceRequestMatcher = staticResourceRequestMatcher;
    }

    @Override
    public List<String> resolveSessionIds(final HttpServletRequest request) {
        // An empty list means no session is loaded for this request.
        if (this.staticResourceRequestMatcher.matches(request)) {
            return Collections.emptyList();
        }
        List<String> sessionIds = this.headerHttpSessionIdResolver.resolveSessionIds(request);
        // Example: if the header carries id A and a cookie carries id B, only A is returned. The
        // cookie is consulted only when the header yields an empty list.
        return sessionIds.isEmpty() ? this.cookieHttpSessionIdResolver.resolveSessionIds(request) : sessionIds;
    }

    @Override
    public void setSessionId(final HttpServletRequest request, final HttpServletResponse response, final String sessionId) {
        if (!this.staticResourceRequestMatcher.matches(request)) {
            // Both are set, so the id goes back both as a response header and as a cookie,
            // whichever way the client sent it.
            this.headerHttpSessionIdResolver.setSessionId(request, response, sessionId);
            this.cookieHttpSessionIdResolver.setSessionId(request, response, sessionId);
        }
    }

    @Override
    public void expireSession(final HttpServletRequest request, final HttpServletResponse response) {
        if (!this.staticResourceRequestMatcher.matches(request)) {
            // Both are cleared, so a client holding either the header value or the cookie loses
            // the session.
            this.headerHttpSessionIdResolver.expireSession(request, response);
            this.cookieHttpSessionIdResolver.expireSession(request, response);
        }
    }

}
