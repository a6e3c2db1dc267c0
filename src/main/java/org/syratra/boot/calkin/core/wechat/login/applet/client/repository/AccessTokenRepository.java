package org.syratra.boot.calkin.core.wechat.login.applet.client.repository;

/**
 * 微信 access_token 的存储
 */
public interface AccessTokenRepository {

    /**
     * 获取未过期的access_token, 没有时返回null
     */
    String getAccessToken(String appid);

    /**
     * 保存access_token, expiresIn秒后过期
     */
    void saveAccessToken(String appid, String accessToken, long expiresIn);

}
