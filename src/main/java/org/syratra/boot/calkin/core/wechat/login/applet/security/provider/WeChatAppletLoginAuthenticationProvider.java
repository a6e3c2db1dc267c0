/*
 * Authenticates applet login tokens. It passes the token's four values to WeChatAppletLoginClient
 * to get a UserInfoResponse. It then asks AppletUserDetailsService for the matching UserDetails
 * and returns an authenticated UsernamePasswordAuthenticationToken for that user. supports()
 * restricts the provider to WeChatAppletLoginAuthenticationToken, which makes the cast in
 * authenticate() hold when it is called through an authentication manager.
 */
package org.syratra.boot.calkin.core.wechat.login.applet.security.provider;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.syratra.boot.calkin.core.wechat.login.applet.client.WeChatAppletLoginClient;
import org.syratra.boot.calkin.core.wechat.login.applet.client.resp.UserInfoResponse;
import org.syratra.boot.calkin.core.wechat.login.applet.security.token.WeChatAppletLoginAuthenticationToken;
import org.syratra.boot.calkin.core.wechat.login.applet.security.user.AppletUserDetailsService;

public class WeChatAppletLoginAuthenticationProvider implements AuthenticationProvider {

    private final WeChatAppletLoginClient weChatAppletLoginClient;
    private final AppletUserDetailsService appletUserDetailsService;

    public WeChatAppletLoginAuthenticationProvider(WeChatAppletLoginClient weChatAppletLoginClient, AppletUserDetailsService appletUserDetailsService) {
        this.weChatAppletLoginClient = weChatAppletLoginClient;
        this.appletUserDetailsService = appletUserDetailsService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        WeChatAppletLoginAuthenticationToken weChatAppletLoginAuthenticationToken = (WeChatAppletLoginAuthenticationToken) authentication;

        // This call sits outside the try block, so any exception it throws propagates as thrown
        // instead of being wrapped below.
        UserInfoResponse userInfoResponse = weChatAppletLoginClient.getUserInfo(
                weChatAppletLoginAuthenticationToken.getRawData(),
                weChatAppletLoginAuthenticationToken.getSignature(),
                weChatAppletLoginAuthenticationToken.getEncryptedData(),
                weChatAppletLoginAuthenticationToken.getIv()
        );
        try {
            UserDetails userDetails = appletUserDetailsService.loadUserByUsername(userInfoResponse);
            // A null result counts as an unknown user; the message carries the token's signature
            // to identify the request.
            if (userDetails == null) {
                throw new UsernameNotFoundException("Signature:" + weChatAppletLoginAuthenticationToken.getSignature());
            }

            // The three-argument constructor marks the result as authenticated, with the
            // UserDetails as principal and its password and authorities passed through.
            return new UsernamePasswordAuthenticationToken(
                    userDetails,
                    userDetails.getPassword(),
                    userDetails.getAuthorities()
            );
        } catch (Exception e) {
            // Every failure inside the try, including the UsernameNotFoundException above, leaves
            // as AuthenticationServiceException with the same message and the original as cause.
            throw new AuthenticationServiceException(e.getMessage(), e);
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return (WeChatAppletLoginAuthenticationToken.class.isAssignableFrom(authentication));
    }

}
