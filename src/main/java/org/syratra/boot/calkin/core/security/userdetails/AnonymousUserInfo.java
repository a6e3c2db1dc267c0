/*
 * Represents an unauthenticated caller as a fixed UserInfo whose every field is a constant
 * placeholder.
 */
package org.syratra.boot.calkin.core.security.userdetails;

import java.util.Collections;

public class AnonymousUserInfo extends UserInfo<Object> {
	
	public AnonymousUserInfo() {
		super(null,"Anonymous","Anonymous","N/A",false,false,false,false,Collections.emptyList());
	}
}
