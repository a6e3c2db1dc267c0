/*
 * Bound from wechat.applet.*; the URL templates carry {appid} and {secret}, plus {code} for
 * jscode2session, which the applet client fills per call, so an overriding URL must keep those
 * placeholder names.
 */
package org.syratra.boot.calkin.core.wechat.login.applet.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 小程序登录配置
 */
@Data
@ConfigurationProperties(prefix = "wechat.applet")
public class WeChatAppletProperties {

    /**
     * 登录接口的根路径, POST {path}/code2Session 换取session_key, POST {path}/login 登录
     */
    private String path = "/wechat/applet";
    private String appid;
    private String secret;
    /**
     * jscode2session 接口
     */
    private String code2SessionUrl = "https://api.weixin.qq.com/sns/jscode2session"
            + "?appid={appid}&secret={secret}&js_code={code}&grant_type=authorization_code";
    /**
     * 获取 access_token 的接口
     */
    private String accessTokenUrl = "https://api.weixin.qq.com/cgi-bin/token"
            + "?grant_type=client_credential&appid={appid}&secret={secret}";

}
