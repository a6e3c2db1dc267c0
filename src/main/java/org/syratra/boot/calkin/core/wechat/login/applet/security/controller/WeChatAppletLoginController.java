/*
 * Serves POST {path}/code2Session, with path read from wechat.applet.path and the same default as
 * WeChatAppletProperties.
 */
package org.syratra.boot.calkin.core.wechat.login.applet.security.controller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.syratra.boot.calkin.core.model.ResultInfo;
import org.syratra.boot.calkin.core.wechat.login.applet.client.WeChatAppletLoginClient;

/**
 * 小程序登录: 先用code换取session_key, 再 POST {path}/login 登录
 */
@RestController
@RequestMapping("${wechat.applet.path:/wechat/applet}")
public class WeChatAppletLoginController {

    @Autowired
    private WeChatAppletLoginClient weChatAppletLoginClient;

    @PostMapping("/code2Session")
    public ResultInfo<?> code2Session(@RequestParam final String code) {
        // The WeChat reply is not returned to the caller, so openid and session_key stay on the
        // server; a rejected code surfaces as the client's exception.
        weChatAppletLoginClient.code2Session(code);
        return ResultInfo.commonSuccess();
    }

}
