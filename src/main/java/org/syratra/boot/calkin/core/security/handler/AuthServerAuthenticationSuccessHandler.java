/*
 * Answers a successful reactive login with a LOGIN_SUCCESS result whose data is the authenticated
 * principal. The result is built from the current exchange, converted by the injected
 * ResultInfoMapper, and written straight to the response, so no redirect takes place.
 */
package org.syratra.boot.calkin.core.security.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.session.SessionProperties;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.ServerAuthenticationSuccessHandler;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.model.ResultInfo;
import org.syratra.boot.calkin.core.rest.mapper.ResultInfoMapper;
import org.syratra.boot.calkin.core.utils.ReactiveWebUtils;

import reactor.core.publisher.Mono;

/**
 * @description: 登录成功处理类
 */
public class AuthServerAuthenticationSuccessHandler implements ServerAuthenticationSuccessHandler {

    private static final Logger logger = LoggerFactory.getLogger(AuthServerAuthenticationSuccessHandler.class);

    @Autowired
    private SessionProperties sessionProperties;

    @Autowired
    private ResultInfoMapper<?> resultInfoMapper;

    @Override
    public Mono<Void> onAuthenticationSuccess(WebFilterExchange webFilterExchange, Authentication authentication) {
        // Unlike the failure handler, no status is passed here, so the send helper decides the
        // response status.
        return ReactiveWebUtils.send(
                webFilterExchange.getExchange().getResponse(),
                resultInfoMapper.apply(ResultInfo
                        .builder()
                        .resultInfoMessage(DefaultResultInfoEnum.LOGIN_SUCCESS)
                        .data(authentication.getPrincipal())
                        .build(webFilterExchange.getExchange())));
    }
}
