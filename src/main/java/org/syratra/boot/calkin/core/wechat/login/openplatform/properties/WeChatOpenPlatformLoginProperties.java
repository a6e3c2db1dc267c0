/*
 * Bound from wechat.open-platform.*; the templates use the placeholders the open-platform client
 * fills (appid, secret, redirectUri, scope, state, code, accessToken and openid), so overrides
 * must keep those names, and the browser-facing QR page template carries no secret.
 */
package org.syratra.boot.calkin.core.wechat.login.openplatform.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 微信开放平台(网站扫码)登录配置
 */
@Data
@ConfigurationProperties(prefix = "wechat.open-platform")
public class WeChatOpenPlatformLoginProperties {

    /**
     * 登录接口的根路径, GET {path}/authorize 跳转到扫码页, GET {path}/login 为回调地址
     */
    private String path = "/wechat/open-platform";
    private String appid;
    private String secret;
    /**
     * snsapi_login is the scope WeChat uses for website QR login.
     */
    private String scope = "snsapi_login";
    /**
     * 扫码登录页
     */
    private String qrConnectUrl = "https://open.weixin.qq.com/connect/qrconnect?appid={appid}"
            + "&redirect_uri={redirectUri}&response_type=code&scope={scope}&state={state}#wechat_redirect";
    /**
     * 通过code获取access_token的接口
     */
    private String accessTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token"
            + "?appid={appid}&secret={secret}&code={code}&grant_type=authorization_code";
    /**
     * 获取用户信息的接口
     */
    private String userInfoUrl = "https://api.weixin.qq.com/sns/userinfo?access_token={accessToken}&openid={openid}";

}
