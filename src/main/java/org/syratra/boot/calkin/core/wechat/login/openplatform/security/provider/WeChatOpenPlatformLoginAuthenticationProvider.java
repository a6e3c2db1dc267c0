/*
 * Authenticates the open-platform login token by calling out in order: code and state for an
 * access token, then that token for the WeChat profile, then OpenPlatformUserDetailsService to map
 * the profile to a local user. On success it returns an authenticated
 * UsernamePasswordAuthenticationToken carrying that user's authorities, and any step that fails
 * throws, which ends the login.
 */
package org.syratra.boot.calkin.core.wechat.login.openplatform.security.provider;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.syratra.boot.calkin.core.model.wechat.login.resp.AccessTokenResponse;
import org.syratra.boot.calkin.core.wechat.login.openplatform.client.WeChatOpenPlatformLoginClient;
import org.syratra.boot.calkin.core.wechat.login.openplatform.client.resp.UserInfoResponse;
import org.syratra.boot.calkin.core.wechat.login.openplatform.security.token.WeChatOpenPlatformLoginAuthenticationToken;
import org.syratra.boot.calkin.core.wechat.login.openplatform.security.user.OpenPlatformUserDetailsService;

public class WeChatOpenPlatformLoginAuthenticationProvider implements AuthenticationProvider {

    private final WeChatOpenPlatformLoginClient weChatOpenPlatformLoginClient;
    private final OpenPlatformUserDetailsService openPlatformUserDetailsService;

    public WeChatOpenPlatformLoginAuthenticationProvider(WeChatOpenPlatformLoginClient weChatOpenPlatformLoginClient, OpenPlatformUserDetailsService openPlatformUserDetailsService) {
        this.weChatOpenPlatformLoginClient = weChatOpenPlatformLoginClient;
        this.openPlatformUserDetailsService = openPlatformUserDetailsService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast relies on supports: a ProviderManager passes only tokens whose class supports
        // accepted.
        WeChatOpenPlatformLoginAuthenticationToken token = (WeChatOpenPlatformLoginAuthenticationToken) authentication;

        // The state check happens inside getAccessToken, so a mismatched state fails here with
        // BadCredentialsException before WeChat is called.
        AccessTokenResponse accessTokenResponse = weChatOpenPlatformLoginClient.getAccessToken(token.getCode(), token.getState());
        UserInfoResponse userInfoResponse = weChatOpenPlatformLoginClient.getUserInfo(accessTokenResponse);
        UserDetails userDetails = openPlatformUserDetailsService.loadUserByUsername(userInfoResponse);
        // A null from the user service means no local account for this WeChat user; it becomes
        // UsernameNotFoundException naming the openid.
        if (userDetails == null) {
            throw new UsernameNotFoundException("openid:" + userInfoResponse.getOpenid());
        }
        // The three-argument constructor marks the result authenticated, with the UserDetails as
        // principal and its password as credentials.
        return new UsernamePasswordAuthenticationToken(userDetails, userDetails.getPassword(), userDetails.getAuthorities());
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return (WeChatOpenPlatformLoginAuthenticationToken.class.isAssignableFrom(authentication));
    }

}
