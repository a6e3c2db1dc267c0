/*
 * Authentication failure raised when the verification code is wrong; the reactive failure handler
 * checks it first and reports the captcha-invalid result.
 */
package org.syratra.boot.calkin.core.security.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * 验证码错误异常
 */
public class VerifyCodeErrorException extends AuthenticationException {
    private static final long serialVersionUID = -6724769916184847633L;

    /**
     * Keeps the underlying cause for callers that wrap a lower-level error.
     */
    public VerifyCodeErrorException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public VerifyCodeErrorException(final String msg) {
        super(msg);
    }
}
