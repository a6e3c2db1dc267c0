/*
 * Turns a user-info response fetched from WeChat into a Spring Security UserDetails, which
 * replaces the usual lookup by username.
 */
package org.syratra.boot.calkin.core.wechat.login.openplatform.security.user;

import org.springframework.security.core.userdetails.UserDetails;
import org.syratra.boot.calkin.core.wechat.login.openplatform.client.resp.UserInfoResponse;

public interface OpenPlatformUserDetailsService {

  /**
   * 通过用户的凭据查找一个用户详细信息的接口，目前拿到的是从微信端拿到的用户信息
   *
   * @param resp 用户信息
   * @return 具体的用户信息
   */
  UserDetails loadUserByUsername(UserInfoResponse resp);
}
