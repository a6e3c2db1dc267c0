/*
 * Writes a JSON-style failure result for reactive login attempts. The thrown
 * AuthenticationException is classified into one of four result messages, wrapped in a ResultInfo
 * built from the exchange, passed through the injected ResultInfoMapper, and sent with status 401
 * Unauthorized in every case.
 */
package org.syratra.boot.calkin.core.security.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.exception.ResultInfoMessage;
import org.syratra.boot.calkin.core.model.ResultInfo;
import org.syratra.boot.calkin.core.rest.mapper.ResultInfoMapper;
import org.syratra.boot.calkin.core.security.exception.AccountOrPwdNotValidException;
import org.syratra.boot.calkin.core.security.exception.VerifyCodeErrorException;
import org.syratra.boot.calkin.core.utils.ReactiveWebUtils;

import reactor.core.publisher.Mono;

/**
 * @description: 登录异常处理器
 */
public class AuthServerAuthenticationFailureHandler implements ServerAuthenticationFailureHandler {

    private static final Logger logger = LoggerFactory.getLogger(AuthServerAuthenticationFailureHandler.class);

    @Autowired
    private ResultInfoMapper<?> resultInfoMapper;

    @Override
    public Mono<Void> onAuthenticationFailure(
            WebFilterExchange webFilterExchange,
            AuthenticationException exception
    ) {

        final ResultInfoMessage resultInfoMessage;
        // Checks run in order and the first match wins: a captcha error is reported before
        // credentials, and both before account state.
        if (exception instanceof VerifyCodeErrorException) {
            resultInfoMessage = DefaultResultInfoEnum.KAPTCHA_NOT_VALID;
        } else if (exception instanceof AccountOrPwdNotValidException || exception instanceof BadCredentialsException) {
            resultInfoMessage = DefaultResultInfoEnum.ACCOUNT_OR_PASSWORD_NOT_VALID;
        } else if (exception instanceof DisabledException) {
            resultInfoMessage = DefaultResultInfoEnum.ACCOUNT_HAS_BEEN_FROZEN;
        } else {
            // Any other type, such as a LockedException, which is not a DisabledException, falls
            // through to the generic error message.
            resultInfoMessage = DefaultResultInfoEnum.COMMON_ERROR;
        }
        return ReactiveWebUtils.send(
                webFilterExchange.getExchange().getResponse(),
                resultInfoMapper.apply(ResultInfo
                        .builder()
                        .resultInfoMessage(resultInfoMessage)
                        .build(webFilterExchange.getExchange())),
                HttpStatus.UNAUTHORIZED
        );
    }
}
