/*
 * Spring Security User that also carries the application's own user object and a string user id,
 * exposed through getUser and getUserId.
 */
package org.syratra.boot.calkin.core.security.userdetails;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * 登录用户信息: spring security 用户, 附带用户id及应用自身的用户对象
 *
 * @param <T> 应用自身的用户类型
 */
public class UserInfo<T> extends User implements UserIdUserDetails<String> {

	private static final long serialVersionUID = -6351826013470931942L;

	/**
	 * Held as given. When a UserInfo is Java-serialised, for example into a session, the stored
	 * user must be Serializable too.
	 */
	private final T user;

	private final String userId;

	public UserInfo(T user, String userId, String username, String password,
			Collection<? extends GrantedAuthority> authorities) {
		// The short form marks the account as enabled, unexpired and unlocked, with unexpired
		// credentials.
		this(user, userId, username, password, true, true, true, true, authorities);
	}

	public UserInfo(T user, String userId, String username, String password, boolean enabled,
			boolean accountNonExpired, boolean credentialsNonExpired, boolean accountNonLocked,
			Collection<? extends GrantedAuthority> authorities) {
		super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
		this.user = user;
		this.userId = userId;
	}

	public T getUser() {
		return this.user;
	}

	@Override
	public String getUserId() {
		return this.userId;
	}

}
