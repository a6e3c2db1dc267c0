/*
 * Builds authentication details for each incoming request by wrapping the servlet request,
 * together with an optional kaptcha Config, into custom web authentication details.
 */
package org.syratra.boot.calkin.core.security;

import com.google.code.kaptcha.util.Config;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.syratra.boot.calkin.core.security.model.CustomWebAuthenticationDetails;

/**
 * 自定义验证信息来源处理
 *
 */
public class CustomAuthenticationDetailsSource implements
        AuthenticationDetailsSource<HttpServletRequest, WebAuthenticationDetails> {

    /**
     * The injection is optional: when no Config bean exists, the field stays null and is passed on
     * as null.
     */
    @Autowired(required = false)
    private Config config;

    @Override
    public WebAuthenticationDetails buildDetails(final HttpServletRequest context) {
        return new CustomWebAuthenticationDetails(context, config);
    }
}
