/*
 * Static helpers around the Spring Security context: checks for a real login, resolves the current
 * principal to UserDetails and logs a user in by username alone. autoLogin authenticates through
 * the AuthenticationManager bean, puts the result in the SecurityContextHolder and then persists
 * it through the configured SecurityContextRepository, or straight into the HTTP session when none
 * is set. The repository is static state shared by all callers and only takes effect once
 * setSecurityContextRepository has been called.
 */
package org.syratra.boot.calkin.core.utils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.context.SecurityContextRepository;
import org.syratra.boot.calkin.core.security.token.UsernameAuthenticationToken;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;
import org.syratra.boot.calkin.core.security.userdetails.converter.UserDetailsConverter;

public class SecurityUtils {
    /**
     * Null until set through the setter; while null, autoLogin falls back to writing the context
     * into the session itself.
     */
    private static SecurityContextRepository securityContextRepository;

    /**
     * 判断是否已经登录
     */
    public static boolean isLogin() {
        final Authentication authentication = getAuthentication();
        // An anonymous token can report itself as authenticated, so it is excluded explicitly;
        // otherwise anonymous visitors would count as logged in.
        return authentication != null &&
                !(authentication instanceof AnonymousAuthenticationToken) &&
                authentication.isAuthenticated();
    }

    /**
     * 判断是否未登录
     */
    public static boolean isNotLogin() {
        return !isLogin();
    }

    /**
     * 获取Authentication
     */
    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * 获取{@link UserDetails}
     */
    public static UserDetails getUserDetails() {
        if (isLogin()) {
            final Object principal = getAuthentication().getPrincipal();
            if (principal instanceof UserDetails) {
                return (UserDetails) principal;
            } else {
                // Converter beans are tried in their Spring order and only the first whose
                // canConvert accepts the principal is used; if none matches, the result is null,
                // just as when nobody is logged in.
                return SpringBeanUtils.getBeanProvider(UserDetailsConverter.class)
                        .orderedStream()
                        .filter(userDetailsConverter -> userDetailsConverter.canConvert(principal))
                        .findFirst()
                        .map(userDetailsConverter -> userDetailsConverter.convert(principal))
                        .orElse(null);
            }
        }
        return null;
    }

    /**
     * 获取{@link UserInfo}
     */
    public static UserInfo getCurrentUser() {
        // Null when not logged in; a principal that resolves to a UserDetails other than UserInfo
        // makes this cast throw ClassCastException.
        return (UserInfo) getUserDetails();
    }

    /**
     * 更新自己的认证信息,重新认证
     */
    public static void updateMeAuthentication() {
        if (isLogin()) {
            // Re-authenticates under the same username to refresh the stored authorities, passing
            // false so the current session id is kept.
            autoLogin(getCurrentUser().getUsername(), false);
        }
    }

    /**
     * 登录
     */
    public static void autoLogin(String username, boolean changeSessionId) {
        // The request is needed for the session fallback and for changing the session id below.
        HttpServletRequest request = WebUtils.getRequest();
        Authentication authenticatedUser = attemptUpdateAuthentication(username);
        // The context must hold the new authentication before it is saved, or the stale one would
        // be persisted.
        SecurityContextHolder.getContext().setAuthentication(authenticatedUser);
        if (securityContextRepository != null) {
            securityContextRepository.saveContext(SecurityContextHolder.getContext(), WebUtils.getRequest(), WebUtils.getResponse());
        } else {
            // This is the attribute name Spring Security's session-based repository reads by
            // default, so later requests in the session pick up the login.
            request.getSession().setAttribute("SPRING_SECURITY_CONTEXT", SecurityContextHolder.getContext());
        }
        if (changeSessionId) {
            // A new session id after login keeps an id issued before authentication from carrying
            // the logged-in session.
            request.changeSessionId();
        }
    }

    /**
     * 登录
     */
    public static void autoLogin(String username) {
        autoLogin(username, true);
    }

    /**
     * 获取经过认证的Authentication,用来手动登陆
     * @param userName 用户名
     */
    public static Authentication attemptUpdateAuthentication(final String userName) {
        // The token carries only a username, with no credentials, so the AuthenticationManager
        // needs a provider that accepts this token type.
        UsernameAuthenticationToken token = new UsernameAuthenticationToken(userName);
        return getAuthenticationManager().authenticate(token);
    }

    /**
     * @return {@link AuthenticationManager}
     */
    private static AuthenticationManager getAuthenticationManager() {
        // The bean is looked up on every call rather than cached.
        return SpringBeanUtils.getBean(AuthenticationManager.class);
    }

    public static void setSecurityContextRepository(final SecurityContextRepository securityContextRepository) {
        SecurityUtils.securityContextRepository = securityContextRepository;
    }

    public static SecurityContextRepository getSecurityContextRepository() {
        return securityContextRepository;
    }
}
