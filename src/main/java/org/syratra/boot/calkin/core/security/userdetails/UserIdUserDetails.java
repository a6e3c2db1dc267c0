/*
 * Extends Spring Security's UserDetails so a principal also exposes a user id of type ID.
 */
package org.syratra.boot.calkin.core.security.userdetails;

import org.springframework.security.core.userdetails.UserDetails;

public interface UserIdUserDetails<ID> extends UserDetails {
	
	ID getUserId();
	
}
