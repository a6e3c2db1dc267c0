package org.syratra.boot.calkin.core.security.token;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class UsernameAuthenticationToken extends UsernamePasswordAuthenticationToken {

    /**
     * This constructor can be safely used by any code that wishes to create a
     * <code>UsernamePasswordAuthenticationToken</code>, as the {@link #isAuthenticated()} will
     * return <code>false</code>.
     */
    public UsernameAuthenticationToken(Object principal) {
        super(principal, "N/A");
    }

    /**
     * This constructor should only be used by <code>AuthenticationManager</code> or
     * <code>AuthenticationProvider</code> implementations that are satisfied with producing a
     * trusted (i.e. {@link #isAuthenticated()} = <code>true</code>) authentication token.
     *
     * @param principal
     * @param authorities
     */
    public UsernameAuthenticationToken(Object principal, Collection<? extends GrantedAuthority> authorities) {
        super(principal, "N/A", authorities);
    }

}
