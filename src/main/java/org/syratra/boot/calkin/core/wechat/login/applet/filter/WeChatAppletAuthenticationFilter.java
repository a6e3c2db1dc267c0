/*
 * Turns a POST to the configured login URL into a WeChatAppletLoginAuthenticationToken built from
 * four request parameters and hands it to the authentication manager; other requests pass through
 * untouched.
 */
package org.syratra.boot.calkin.core.wechat.login.applet.filter;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.syratra.boot.calkin.core.wechat.login.applet.security.token.WeChatAppletLoginAuthenticationToken;

public class WeChatAppletAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    public WeChatAppletAuthenticationFilter(String defaultFilterProcessesUrl) {
        // Matches only POST requests to this URL pattern, so a GET to the same URL is not
        // processed as a login.
        super(new AntPathRequestMatcher(defaultFilterProcessesUrl, HttpMethod.POST.name()));
    }

    @Override
    public Authentication attemptAuthentication(
            HttpServletRequest request,
            HttpServletResponse response)
            throws AuthenticationException {
        // A missing rawData, signature, encryptedData or iv parameter makes requireNonNull throw,
        // and the catch below turns that into an authentication failure.
        try {
            String rawData = Objects.requireNonNull(request.getParameter("rawData"));
            String signature = Objects.requireNonNull(request.getParameter("signature"));
            String encryptedData = Objects.requireNonNull(request.getParameter("encryptedData"));
            String iv = Objects.requireNonNull(request.getParameter("iv"));

            WeChatAppletLoginAuthenticationToken authRequest = new WeChatAppletLoginAuthenticationToken(rawData, signature, encryptedData, iv);
            // Details come from the inherited details source, so the token carries request data
            // such as the remote address.
            authRequest.setDetails(authenticationDetailsSource.buildDetails(request));
            return this.getAuthenticationManager().authenticate(authRequest);
        } catch (Exception e) {
            // Every exception, including an AuthenticationException from the manager, is rethrown
            // as AuthenticationServiceException with the original as cause, so the failure handler
            // always sees that type; the message means authorization failed.
            throw new AuthenticationServiceException("授权失败", e);
        }
    }

}
