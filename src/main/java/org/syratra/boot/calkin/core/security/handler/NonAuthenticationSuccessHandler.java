/*
 * Success handler that deliberately does nothing, leaving the response untouched after a
 * successful servlet login.
 */
package org.syratra.boot.calkin.core.security.handler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * 无操作处理类
 * <p>
 * 登录成功处理类
 */
public class NonAuthenticationSuccessHandler implements AuthenticationSuccessHandler {

    private static final Logger logger = LoggerFactory.getLogger(NonAuthenticationSuccessHandler.class);

    /**
     * The body is empty: no redirect, no status and no body are written, so whatever the caller or
     * later code writes is the whole response.
     */
    @Override
    public void onAuthenticationSuccess(final HttpServletRequest request,
                                        final HttpServletResponse response,
                                        final Authentication authentication)
            throws IOException, ServletException {
    }
}
