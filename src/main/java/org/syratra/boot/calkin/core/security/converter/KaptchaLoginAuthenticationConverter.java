/*
 * Turns a reactive login request into an unauthenticated KaptchaAuthenticationToken that carries
 * the username, password, submitted verification code and the code kept in the session. convert
 * merges the query parameters with the form body, waits for the WebSession, and hands both to
 * createAuthentication. The parameter names and the session key are mutable fields read on every
 * call, so configure them through the setters before requests arrive. If the query parameters, the
 * form data or the session resolve empty, Mono.zip completes empty and no token is produced.
 */
package org.syratra.boot.calkin.core.security.converter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;
import org.syratra.boot.calkin.core.security.token.KaptchaAuthenticationToken;

import reactor.core.publisher.Mono;

/**
 * @description: 验证码登录认证Attempt解析器
 */
public class KaptchaLoginAuthenticationConverter implements ServerAuthenticationConverter {

    private String usernameParameter = "username";
    private String passwordParameter = "password";
    private String verifyCodeParameter = "verifyCode";
    /**
     * Has no default, unlike the parameter names, so setVerifyCodeSessionKey must be called before
     * the session lookup can find a stored code.
     */
    private String verifyCodeSessionKey;

    private static final Logger logger = LoggerFactory.getLogger(KaptchaLoginAuthenticationConverter.class);

    @Override
    public Mono<Authentication> convert(final ServerWebExchange exchange) {
        // 合并 QueryParams 与表单参数
        return Mono.zip(Mono.justOrEmpty(exchange.getRequest().getQueryParams())
                        .zipWith(exchange.getFormData()).map(objects -> {
                    // The query parameters are copied first and the form data second; putAll
                    // replaces the whole value list per key, so for ?username=a with a form field
                    // username=b the merged map yields b.
                    MultiValueMap<String, String> data =
                            new LinkedMultiValueMap<>();
                    data.putAll(objects.getT1());
                    data.putAll(objects.getT2());
                    return data;
                }), exchange.getSession(),
                (data, webSession) -> createAuthentication(webSession, data));
    }

    private Authentication createAuthentication(final WebSession webSession,
                                                MultiValueMap<String, String> data) {
        // getFirst returns null when a parameter is absent, so the token can carry null fields
        // that later validation must handle.
        String username = data.getFirst(usernameParameter);
        String password = data.getFirst(passwordParameter);
        String verifyCode = data.getFirst(verifyCodeParameter);
        // 验证码取出后即从session中移除，只能使用一次
        String sessionCode = (String) webSession.getAttributes().remove(verifyCodeSessionKey);
        // Argument order is stored session code before submitted code; swapping them would compare
        // the values the wrong way round.
        return new KaptchaAuthenticationToken(username, password, sessionCode, verifyCode);
    }

    public void setUsernameParameter(final String usernameParameter) {
        Assert.notNull(usernameParameter, "usernameParameter cannot be null");
        this.usernameParameter = usernameParameter;
    }

    public void setPasswordParameter(final String passwordParameter) {
        Assert.notNull(passwordParameter, "passwordParameter cannot be null");
        this.passwordParameter = passwordParameter;
    }

    public void setVerifyCodeParameter(final String verifyCodeParameter) {
        // Trims surrounding blanks, so " verifyCode " becomes "verifyCode"; null is kept rather
        // than rejected, unlike the username and password setters.
        this.verifyCodeParameter = verifyCodeParameter == null ? null : verifyCodeParameter.trim();
    }

    public void setVerifyCodeSessionKey(final String verifyCodeSessionKey) {
        this.verifyCodeSessionKey = verifyCodeSessionKey == null ? null : verifyCodeSessionKey.trim();
    }
}
