/*
 * Inherits the library's login endpoints and implements its user-lookup hook by wrapping the
 * username itself as the user value.
 */
package org.syratra.example.reactive;

import org.springframework.web.bind.annotation.RestController;
import org.syratra.boot.calkin.core.security.controller.DefaultReactiveLoginController;

import reactor.core.publisher.Mono;

/**
 * 登录相关接口: /kaptcha.jpg, /me, /updateMeInfo
 */
@RestController
public class LoginController extends DefaultReactiveLoginController<String> {

    @Override
    protected Mono<String> loadUserByUsername(final String username) {
        return Mono.just(username);
    }
}
