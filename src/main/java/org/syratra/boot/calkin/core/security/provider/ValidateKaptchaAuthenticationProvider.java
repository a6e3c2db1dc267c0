/*
 * Adds a captcha check in front of the standard DAO username-password authentication. authenticate
 * first compares the submitted and session captcha codes, then hands off to the parent. The parent
 * loads the user and calls additionalAuthenticationChecks. That method skips the password
 * comparison for UsernameAuthenticationToken and otherwise rethrows password failures as
 * AccountOrPwdNotValidException.
 */
package org.syratra.boot.calkin.core.security.provider;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.syratra.boot.calkin.core.security.exception.AccountOrPwdNotValidException;
import org.syratra.boot.calkin.core.security.exception.VerifyCodeErrorException;
import org.syratra.boot.calkin.core.security.model.CustomWebAuthenticationDetails;
import org.syratra.boot.calkin.core.security.token.UsernameAuthenticationToken;

public class ValidateKaptchaAuthenticationProvider extends DaoAuthenticationProvider {
    @Override
    protected void additionalAuthenticationChecks(final UserDetails userDetails, final UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {

        // Tokens of this type bypass the password comparison entirely.
        if (!(authentication instanceof UsernameAuthenticationToken)) {
            try {
                super.additionalAuthenticationChecks(userDetails, authentication);
            } catch (BadCredentialsException e) {
                // Keeps the original message and cause while changing the exception type callers
                // see.
                throw new AccountOrPwdNotValidException(e.getMessage(), e);
            }
        }
    }

    @Override
    public Authentication authenticate(final Authentication authentication)
            throws AuthenticationException {

        // The captcha is enforced only when the details are CustomWebAuthenticationDetails; any
        // other details skip it.
        if (authentication.getDetails() instanceof CustomWebAuthenticationDetails) {
            CustomWebAuthenticationDetails details =
                    (CustomWebAuthenticationDetails) authentication.getDetails();
            String imageCode = details.getImageCode();
            String sessionImagecode = details.getSessionImageCode();
            // A null submitted code fails, and so does a null session code, because
            // equalsIgnoreCase(null) is false. The match ignores case, so "aB3x" equals "AB3X".
            if (imageCode == null || !imageCode.equalsIgnoreCase(sessionImagecode)) {
                throw new VerifyCodeErrorException("验证码错误");
            }
        }
        // Reached only after the captcha passes, so user lookup never runs on a wrong code.
        return super.authenticate(authentication);
    }

    @Override
    public boolean supports(final Class<?> authentication) {
        // Accepts UsernamePasswordAuthenticationToken and all its subclasses, so those tokens also
        // pass through the captcha check.
        return (UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication));
    }
}
