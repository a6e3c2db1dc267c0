/*
 * Authenticates reactive login tokens by one of three routes, chosen by token type. A
 * UsernameAuthenticationToken is resolved by user lookup and account-status checks alone, with no
 * password comparison. A KaptchaAuthenticationToken, while the kaptcha flag is on, must first pass
 * its own validate() before the password check. Any other token, and kaptcha tokens when the flag
 * is off, goes straight to a wrapped UserDetailsRepositoryReactiveAuthenticationManager that the
 * constructor builds from the same user service.
 */
package org.syratra.boot.calkin.core.security.manager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UserDetailsRepositoryReactiveAuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.ReactiveUserDetailsPasswordService;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.syratra.boot.calkin.core.security.token.KaptchaAuthenticationToken;
import org.syratra.boot.calkin.core.security.token.UsernameAuthenticationToken;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * 匹配密码和验证码
 */
public class ValidateKaptchaReactiveAuthenticationManager implements ReactiveAuthenticationManager {

    private static final Logger logger =
            LoggerFactory.getLogger(ValidateKaptchaReactiveAuthenticationManager.class);
    public ReactiveUserDetailsService userDetailsService;
    /**
     * The username route publishes the looked-up user onto this parallel scheduler before it runs
     * the status check and builds the token.
     */
    private Scheduler scheduler = Schedulers.parallel();
    private UserDetailsRepositoryReactiveAuthenticationManager userDetailsRepositoryReactiveAuthenticationManager;
    /**
     * Spring sets this after the constructor has run, and it defaults to true; when false, kaptcha
     * tokens skip validate() and are checked by password only.
     */
    @Value("${validateKaptchaReactiveAuthenticationManager.enableKaptcha:true}")
    private boolean enableKaptcha;

    /**
     * 构造函数
     *
     * @param userDetailsService               用户信息查找服务
     * @param reactiveUserDetailsPasswordService 密码更新服务
     * @param passwordEncoder                  密码加密器
     */
    public ValidateKaptchaReactiveAuthenticationManager(final ReactiveUserDetailsService userDetailsService,
                                                        ReactiveUserDetailsPasswordService reactiveUserDetailsPasswordService, PasswordEncoder passwordEncoder) {
        this.userDetailsService = userDetailsService;
        // The delegate shares the lookup service, so both routes resolve the same users.
        userDetailsRepositoryReactiveAuthenticationManager = new UserDetailsRepositoryReactiveAuthenticationManager(userDetailsService);
        // Lets the delegate save a re-encoded password after a successful match when the stored
        // encoding needs upgrading.
        userDetailsRepositoryReactiveAuthenticationManager.setUserDetailsPasswordService(reactiveUserDetailsPasswordService);
        // With a null encoder, the delegate keeps its own default encoder.
        if (passwordEncoder != null) {
            userDetailsRepositoryReactiveAuthenticationManager.setPasswordEncoder(passwordEncoder);
        }
    }

    @Override
    public Mono<Authentication> authenticate(final Authentication authentication) {
        String username = authentication.getName();
        // A missing user fails with BadCredentialsException, and a locked, disabled or expired
        // account fails in the checker; otherwise the three-argument constructor gives an
        // authenticated token whose credentials are the stored password rather than any input.
        if (authentication instanceof UsernameAuthenticationToken) {
            //仅按用户名登录，不校验密码
            return this.userDetailsService.findByUsername(username).publishOn(this.scheduler)
                    .switchIfEmpty(Mono.defer(
                            () -> Mono.error(new BadCredentialsException("Invalid Credentials"))))
                    // 与密码登录一样校验账号状态(锁定、禁用、过期)
                    .doOnNext(new AccountStatusUserDetailsChecker()::check)
                    .map(u -> new UsernamePasswordAuthenticationToken(u, u.getPassword(), u.getAuthorities()));
        } else if (enableKaptcha && authentication instanceof KaptchaAuthenticationToken) {
            KaptchaAuthenticationToken kaptchaAuthenticationToken = (KaptchaAuthenticationToken) authentication;
            // The delegate runs only after validate() emits an element; if validate() completes
            // empty, the whole result is empty and no password check happens.
            return kaptchaAuthenticationToken.validate()
                    .flatMap(valid -> userDetailsRepositoryReactiveAuthenticationManager.authenticate(authentication));
        } else {
            return userDetailsRepositoryReactiveAuthenticationManager.authenticate(authentication);
        }
    }

}
