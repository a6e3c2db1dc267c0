/*
 * Answers a successful servlet login by writing a LOGIN_SUCCESS result with status 200 instead of
 * redirecting. The result's data comes from SecurityUtils.getCurrentUser through a supplier.
 */
package org.syratra.boot.calkin.core.security.handler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.model.ResultInfo;
import org.syratra.boot.calkin.core.rest.mapper.ResultInfoMapper;
import org.syratra.boot.calkin.core.utils.SecurityUtils;
import org.syratra.boot.calkin.core.utils.WebUtils;

/**
 * 认证成功处理类
 */
public class AuthSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

    @Autowired
    private ResultInfoMapper<?> resultInfoMapper;

    @Override
    public void onAuthenticationSuccess(final HttpServletRequest request,
                                        final HttpServletResponse response,
                                        final Authentication authentication)
            throws ServletException, IOException {
        // The superclass method is not called, so the target-URL redirect of
        // SimpleUrlAuthenticationSuccessHandler never happens.
        WebUtils.send(response, HttpStatus.OK,
                resultInfoMapper.apply(ResultInfo.builder(DefaultResultInfoEnum.LOGIN_SUCCESS).dataSupplier(SecurityUtils::getCurrentUser).build()));
    }
}
