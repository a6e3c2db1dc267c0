/*
 * Carries the code and state from a WeChat open-platform login through Spring Security as an
 * authentication token. The code also serves as the principal, and the credentials are a fixed
 * placeholder string. Neither constructor marks the token as authenticated.
 */
package org.syratra.boot.calkin.core.wechat.login.openplatform.security.token;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class WeChatOpenPlatformLoginAuthenticationToken extends AbstractAuthenticationToken {

  private String code;

  private String state;

  public WeChatOpenPlatformLoginAuthenticationToken(String code, String state, Collection<? extends GrantedAuthority> authorities) {
    super(authorities);
    this.code = code;
    this.state = state;
  }

  /** 构建一个没有鉴权的Token */
  public WeChatOpenPlatformLoginAuthenticationToken(String code, String state) {
    // Passing null authorities leaves the token with an empty authority list.
    this(code, state, null);
  }

  @Override
  public Object getCredentials() {
    return "N/A";
  }

  @Override
  public Object getPrincipal() {
    return this.code;
  }

  public String getCode() {
    return code;
  }
  public String getState() {
    return state;
  }
}
