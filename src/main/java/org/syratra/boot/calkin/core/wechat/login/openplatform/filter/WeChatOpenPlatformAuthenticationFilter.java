/*
 * Handles the callback at the configured login URL: it wraps the code and state query parameters
 * in an unauthenticated token, attaches request details and asks the authentication manager to
 * verify them.
 */
package org.syratra.boot.calkin.core.wechat.login.openplatform.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.syratra.boot.calkin.core.wechat.login.openplatform.security.token.WeChatOpenPlatformLoginAuthenticationToken;

/**
 * 扫码登录的回调: GET 带 code 和 state
 */
public class WeChatOpenPlatformAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    public WeChatOpenPlatformAuthenticationFilter(String defaultFilterProcessesUrl) {
        // The matcher accepts only GET on exactly that path; a POST to the same URL is not treated
        // as a login attempt.
        super(new AntPathRequestMatcher(defaultFilterProcessesUrl, HttpMethod.GET.name()));
    }

    @Override
    public Authentication attemptAuthentication(
            HttpServletRequest request,
            HttpServletResponse response)
            throws AuthenticationException {
        try {
            WeChatOpenPlatformLoginAuthenticationToken authRequest = new WeChatOpenPlatformLoginAuthenticationToken(
                    request.getParameter("code"), request.getParameter("state"));
            authRequest.setDetails(authenticationDetailsSource.buildDetails(request));
            return this.getAuthenticationManager().authenticate(authRequest);
        } catch (Exception e) {
            // Any failure, including a BadCredentialsException from a state mismatch or an error
            // reply from WeChat, is rethrown as AuthenticationServiceException with the cause
            // kept, so the failure handler sees one exception type.
            throw new AuthenticationServiceException("授权失败", e);
        }
    }

}
