/*
 * Authentication failure raised when the account or password is wrong; the reactive failure
 * handler maps it to the invalid-credentials result.
 */
package org.syratra.boot.calkin.core.security.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * 账户或密码错误
 */
public class AccountOrPwdNotValidException extends AuthenticationException {

    private static final long serialVersionUID = -4562443904753179274L;

    /**
     * Keeps the underlying cause for callers that wrap a lower-level error.
     */
    public AccountOrPwdNotValidException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public AccountOrPwdNotValidException(final String msg) {
        super(msg);
    }
}
