/*
 * Extends the standard web authentication details with two captcha values: the code submitted in
 * the request and the code stored in the session. ValidateKaptchaAuthenticationProvider compares
 * the two.
 */
package org.syratra.boot.calkin.core.security.model;

import com.google.code.kaptcha.util.Config;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.WebAuthenticationDetails;

public class CustomWebAuthenticationDetails extends WebAuthenticationDetails {

    private static final long serialVersionUID = 3565937948822127274L;

    private String imageCode;

    private String sessionImageCode;

    public String getImageCode() {
        return imageCode;
    }

    public String getSessionImageCode() {
        return sessionImageCode;
    }

    public CustomWebAuthenticationDetails(final HttpServletRequest request, final Config config) {
        super(request);
        // With a null config, both codes stay null.
        if (config != null) {
            imageCode = request.getParameter("verifyCode");
            sessionImageCode = (String) request.getSession().getAttribute(config.getSessionKey());
            // The stored code is removed as soon as it is read, so each session code serves one
            // login attempt; a retry in the same session sees null.
            request.getSession().removeAttribute(config.getSessionKey());
        }
    }

}
