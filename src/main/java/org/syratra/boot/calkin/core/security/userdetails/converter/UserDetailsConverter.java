/*
 * Turns an authentication principal into a UserInfo; canConvert reports whether convert handles
 * that principal's kind.
 */
package org.syratra.boot.calkin.core.security.userdetails.converter;

import org.syratra.boot.calkin.core.security.userdetails.UserInfo;

public interface UserDetailsConverter {
	
	boolean canConvert(Object principal);
	
	UserInfo convert(Object principal);
	
}
