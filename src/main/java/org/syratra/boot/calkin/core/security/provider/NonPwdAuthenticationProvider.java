/*
 * A DAO-backed provider that loads the user through the normal lookup but performs no password
 * comparison. It accepts only UsernameAuthenticationToken and its subtypes.
 */
package org.syratra.boot.calkin.core.security.provider;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.syratra.boot.calkin.core.security.token.UsernameAuthenticationToken;

@Deprecated
public class NonPwdAuthenticationProvider extends DaoAuthenticationProvider {

    /**
     * The empty override means any user the lookup finds passes without a credential check. The
     * base class still runs its account status checks.
     */
    @Override
    protected void additionalAuthenticationChecks(final UserDetails userDetails, final UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
// 不校验密码
    }

    @Override
    public boolean supports(final Class<?> authentication) {
        return (UsernameAuthenticationToken.class.isAssignableFrom(authentication));
    }
}
