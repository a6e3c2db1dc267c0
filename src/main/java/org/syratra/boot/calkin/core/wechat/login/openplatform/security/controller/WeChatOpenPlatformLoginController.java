/*
 * Starts the WeChat open-platform login by redirecting the browser to the URL the login client
 * builds, with a callback that points back at this application's login path.
 */
package org.syratra.boot.calkin.core.wechat.login.openplatform.security.controller;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.syratra.boot.calkin.core.wechat.login.openplatform.client.WeChatOpenPlatformLoginClient;
import org.syratra.boot.calkin.core.wechat.login.openplatform.properties.WeChatOpenPlatformLoginProperties;

/**
 * 微信开放平台登录: GET {path}/authorize 跳转到扫码页, 扫码后回调 GET {path}/login 登录
 */
@RestController
@RequestMapping("${wechat.open-platform.path:/wechat/open-platform}")
public class WeChatOpenPlatformLoginController {

    @Autowired
    private WeChatOpenPlatformLoginClient weChatOpenPlatformLoginClient;

    @Autowired
    private WeChatOpenPlatformLoginProperties weChatOpenPlatformLoginProperties;

    @GetMapping("/authorize")
    public void authorize(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // Built from the request's scheme, host and context path, e.g. context "/app" and path
        // "/wechat/open-platform" give ".../app/wechat/open-platform/login". The callback reaches
        // this controller only if the configured path matches the one in the mapping.
        String redirectUri = ServletUriComponentsBuilder.fromContextPath(request)
                .path(weChatOpenPlatformLoginProperties.getPath() + "/login").toUriString();
        // sendRedirect answers with a 302 to the returned URL.
        response.sendRedirect(weChatOpenPlatformLoginClient.getQrConnectUrl(redirectUri));
    }

}
