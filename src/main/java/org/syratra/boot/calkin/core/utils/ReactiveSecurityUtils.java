/*
 * Reads and rewrites the reactive security context of the current request. Login state and the
 * current user come from ReactiveSecurityContextHolder, and a principal that is not already a
 * UserDetails is turned into one by the first matching UserDetailsConverter bean. autoLogin
 * authenticates a bare username through the ReactiveAuthenticationManager bean and saves the
 * resulting context with the ServerSecurityContextRepository bean. It can then change the session
 * id, and it needs the ServerWebExchange, which it gets from the subscriber context through
 * ReactiveWebUtils.
 */
package org.syratra.boot.calkin.core.utils;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.web.server.WebSession;
import org.syratra.boot.calkin.core.security.token.UsernameAuthenticationToken;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;
import org.syratra.boot.calkin.core.security.userdetails.converter.UserDetailsConverter;

import reactor.core.publisher.Mono;

public class ReactiveSecurityUtils {
    /**
     * 判断是否已经登录
     */
    public static boolean isLogin(final Authentication authentication) {
        // Anonymous tokens are excluded explicitly because Spring's AnonymousAuthenticationToken
        // reports itself as authenticated; null also counts as not logged in.
        return authentication != null &&
                !(authentication instanceof AnonymousAuthenticationToken) &&
                authentication.isAuthenticated();
    }

    /**
     * 判断是否已经登录
     */
    public static Mono<Boolean> isLogin() {
        // Emits nothing, rather than false, when the subscriber context holds no SecurityContext.
        return getAuthentication().map(ReactiveSecurityUtils::isLogin);
    }

    /**
     * 获取Authentication
     */
    public static Mono<Authentication> getAuthentication() {
        return ReactiveSecurityContextHolder.getContext().map(SecurityContext::getAuthentication);
    }

    /**
     * 获取{@link UserDetails}
     */
    public static UserDetails getUserDetails(final Authentication authentication) {
        if (isLogin(authentication)) {
            final Object principal = authentication.getPrincipal();
            if (principal instanceof UserDetails) {
                return (UserDetails) principal;
            } else {
                // Converter beans are tried in the order orderedStream yields them; the first
                // whose canConvert accepts the principal does the conversion, and if none accepts,
                // null is returned.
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
     * 获取{@link UserDetails}
     */
    public static Mono<UserDetails> getUserDetails() {
        // justOrEmpty turns a null result (not logged in, or no converter matched) into an empty
        // Mono.
        return getAuthentication().flatMap(authentication -> Mono.justOrEmpty(getUserDetails(authentication)));
    }

    /**
     * 获取{@link UserInfo}
     */
    public static Mono<UserInfo<?>> getCurrentUser() {
        // Assumes the resolved UserDetails is a UserInfo; any other implementation makes this cast
        // throw ClassCastException.
        return getUserDetails().map(userDetails -> (UserInfo<?>) userDetails);
    }

    /**
     * 获取{@link UserInfo}
     */
    public static UserInfo<?> getCurrentUser(final Authentication authentication) {
        return (UserInfo<?>) getUserDetails(authentication);
    }

    /**
     * 登录
     */
    public static Mono<Void> autoLogin(final String username, boolean changeSessionId) {
        // Steps run in order: resolve the exchange, authenticate the username, save the new
        // SecurityContext, then optionally change the session id. If authentication emits nothing,
        // nothing is saved and the result completes empty.
        return ReactiveWebUtils.getServerWebExchange().flatMap(serverWebExchange -> attemptUpdateAuthentication(username).flatMap(authentication -> {
            SecurityContextImpl securityContext = new SecurityContextImpl();
            securityContext.setAuthentication(authentication);
            // Saving comes before the id change so the stored context belongs to the session whose
            // id is then changed; when changeSessionId is false the filter empties the chain and
            // the Mono just completes.
            return serverWebExchange.getSession()
                    .flatMap(webSession -> getServerSecurityContextRepository()
                            .save(serverWebExchange, securityContext)
                            .thenReturn(webSession))
                    .filter(webSession -> changeSessionId)
                    .flatMap(WebSession::changeSessionId);
        }));
    }

    /**
     * 登录
     */
    public static Mono<Void> autoLogin(final String username) {
        return autoLogin(username, true);
    }

    /**
     * 更新自己的认证信息,重新认证
     */
    public static Mono<Void> updateMeAuthentication() {
        // Re-authenticates the current user's username, rebuilding the Authentication from what
        // the manager now returns, while keeping the session id; with no current user nothing
        // happens.
        return getCurrentUser().flatMap(userInfo -> autoLogin(userInfo.getUsername(), false));
    }

    /**
     * 获取经过认证的Authentication
     * @param userName 用户名
     */
    public static Mono<Authentication> attemptUpdateAuthentication(final String userName) {
        // The token is built from the username alone, so success or failure depends only on how
        // the configured manager treats that name.
        UsernameAuthenticationToken token = new UsernameAuthenticationToken(userName);
        return getReactiveAuthenticationManager().authenticate(token);
    }

    /**
     * @return {@link ServerSecurityContextRepository}实例
     */
    private static ServerSecurityContextRepository getServerSecurityContextRepository() {
        return SpringBeanUtils.getBean(ServerSecurityContextRepository.class);
    }

    /**
     * @return {@link ReactiveAuthenticationManager}实例
     */
    private static ReactiveAuthenticationManager getReactiveAuthenticationManager() {
        return SpringBeanUtils.getBean(ReactiveAuthenticationManager.class);
    }
}
