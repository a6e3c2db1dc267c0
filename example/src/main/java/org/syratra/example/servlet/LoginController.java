/*
 * Inherits the library's login endpoints and implements its user-lookup hook by returning the
 * username itself.
 */
package org.syratra.example.servlet;

import org.springframework.web.bind.annotation.RestController;
import org.syratra.boot.calkin.core.security.controller.DefaultLoginController;

/**
 * 登录相关接口: /kaptcha.jpg, /me, /updateMeInfo
 */
@RestController
public class LoginController extends DefaultLoginController<String> {

    @Override
    protected String loadUserByUsername(final String username) {
        return username;
    }
}
