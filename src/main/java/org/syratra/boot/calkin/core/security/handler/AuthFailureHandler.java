/*
 * Handles servlet login failures by first offering the exception to the shared exception handling
 * utility and only falling back to the standard failure-URL behaviour when that utility does not
 * process it.
 */
package org.syratra.boot.calkin.core.security.handler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.syratra.boot.calkin.core.utils.ExceptionHandlerUtils;

/**
 * 认证失败处理类
 */
public class AuthFailureHandler extends SimpleUrlAuthenticationFailureHandler {
    @Override
    public void onAuthenticationFailure(final HttpServletRequest request, final HttpServletResponse response,
                                        final AuthenticationException exception)
            throws IOException, ServletException {
        // A false return means nothing was written, so the superclass's default failure handling
        // runs; a true return skips it to avoid responding twice.
        if (!ExceptionHandlerUtils.processHandlerException(request, response, null, exception)) {
            super.onAuthenticationFailure(request, response, exception);
        }
    }
}
