/*
 * Contract the applet provider uses to map the UserInfoResponse from the client to UserDetails;
 * the provider treats a null return as an unknown user.
 */
package org.syratra.boot.calkin.core.wechat.login.applet.security.user;

import org.springframework.security.core.userdetails.UserDetails;
import org.syratra.boot.calkin.core.wechat.login.applet.client.resp.UserInfoResponse;

public interface AppletUserDetailsService {
    UserDetails loadUserByUsername(UserInfoResponse userInfoResponse);
}
