/*
 * A username-password token that also carries the captcha code held in the session and the one
 * sent with the request. validate compares the two and returns the outcome as a Mono. The
 * constructor stores both codes as given, while the setters trim them.
 */
package org.syratra.boot.calkin.core.security.token;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.syratra.boot.calkin.core.security.exception.VerifyCodeErrorException;

import reactor.core.publisher.Mono;

public class KaptchaAuthenticationToken extends UsernamePasswordAuthenticationToken {

    private static final Logger logger =
            LoggerFactory.getLogger(KaptchaAuthenticationToken.class);

    private static final long serialVersionUID = 8111327204881507462L;

    private String sessionCode;

    private String requestCode;


    /**
     * Codes are stored untrimmed here, so " ab" would not match "ab" unless the setters are used.
     */
    public KaptchaAuthenticationToken(final Object principal, final Object credentials, final String sessionCode, final String requestCode) {
        super(principal, credentials);
        this.sessionCode = sessionCode;
        this.requestCode = requestCode;
    }

    public Mono<Integer> validate() {
        // Case-insensitive match that emits 0; a null session code always leads to the error
        // branch.
        if (sessionCode != null && sessionCode.equalsIgnoreCase(requestCode)) {
            return Mono.just(0);
        } else {
            return Mono.error(new VerifyCodeErrorException("验证码不正确,sessionCode:" + sessionCode + ",requestCode:" + requestCode));
        }
    }


    public String getSessionCode() {
        return sessionCode;
    }

    public void setSessionCode(final String sessionCode) {
        // Trims surrounding whitespace and preserves null.
        this.sessionCode = sessionCode == null ? null : sessionCode.trim();
    }

    public String getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(final String requestCode) {
        this.requestCode = requestCode == null ? null : requestCode.trim();
    }

}
