/*
 * Calls the WeChat OAuth endpoints for web login: it exchanges an authorization code for an access
 * token, refreshes that token, fetches user info and checks whether a token is still valid.
 * Settings and the RestTemplate are read once in static initializers, so the property source and
 * the Spring context must be ready before this class is first used. Each public call copies the
 * base parameters, adds its own keys, and passes them to a shared getForEntity. That method fills
 * in the URL template, parses the JSON body, logs the call without secrets and throws
 * BaseException when the response holds an error code.
 */
package org.syratra.boot.calkin.core.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.web.client.RestTemplate;
import org.syratra.boot.calkin.core.exception.BaseException;
import org.syratra.boot.calkin.core.model.wechat.login.resp.AccessTokenResponse;
import org.syratra.boot.calkin.core.model.wechat.login.resp.UserInfoResponse;

/**
 * Utils: 微信登录接口
 */
@Deprecated
public class WeChatLoginApiUtils {

    private static String appid = PropertyPlaceholder.getRequiredProperty("wechat.appid");
    private static String secret = PropertyPlaceholder.getRequiredProperty("wechat.secret");
    /**
     * When the property is unset, the scope falls back to snsapi_login.
     */
    private static String scope = PropertyPlaceholder.getProperty("wechat.scope", "snsapi_login");

    /**
     * The placeholders in these URL templates are filled by key from the parameter map, so the map
     * keys (code, refreshToken, accessToken, openid) must match the placeholder names exactly.
     */
    private static String accessTokenUrl = PropertyPlaceholder.getProperty("wechat.accessTokenUrl",
            "https://api.weixin.qq.com/sns/oauth2/access_token" +
                    "?appid={appid}&secret={secret}&code={code}&grant_type=authorization_code");
    private static String refreshTokenUrl = PropertyPlaceholder.getProperty("wechat.refreshTokenUrl",
            "https://api.weixin.qq.com/sns/oauth2/refresh_token" +
                    "?appid={appid}&grant_type=refresh_token&refresh_token={refreshToken}");
    private static String userInfoUrl = PropertyPlaceholder.getProperty("wechat.userInfoUrl",
            "https://api.weixin.qq.com/sns/userinfo?access_token={accessToken}&openid={openid}");
    private static String authUrl = PropertyPlaceholder.getProperty("wechat.authUrl",
            "https://api.weixin.qq.com/sns/auth?access_token={accessToken}&openid={openid}");

    /**
     * Static fields are set up in source order, so the builder must be declared before the
     * template that is built from it.
     */
    private static RestTemplateBuilder restTemplateBuilder = SpringBeanUtils.getBean(RestTemplateBuilder.class);
    private static RestTemplate restTemplate = restTemplateBuilder.build();

    /**
     * This is a shared base map that is written only in the static block below; callers get
     * copies, so per-request keys never leak into later calls.
     */
    private static Map<String, String> uriParams = Maps.newHashMap();

    static {
        uriParams.put("appid", appid);
        uriParams.put("secret", secret);
        uriParams.put("scope", scope);
    }

    /**
     * Returns a fresh mutable copy each time, which lets callers add keys without touching the
     * shared map.
     */
    public static Map<String, Object> getUriParams() {
        return Maps.newHashMap(uriParams);
    }

    /**
     * 通过code获取access_token
     */
    public static AccessTokenResponse getAccessToken(final String code) {
        Map<String, Object> uriParams = getUriParams();
        uriParams.put("code", code);
        return getAccessTokenResponse(uriParams, accessTokenUrl);
    }

    /**
     * 刷新token
     */
    public static AccessTokenResponse refreshToken(final String refreshToken) {
        Map<String, Object> uriParams = getUriParams();
        uriParams.put("refreshToken", refreshToken);
        return getAccessTokenResponse(uriParams, refreshTokenUrl);
    }

    private static AccessTokenResponse getAccessTokenResponse(final Map<String, Object> uriParams, final String url) {
        JSONObject result = getForEntity(url, uriParams);
        return result.toJavaObject(AccessTokenResponse.class);
    }

    /**
     * 获取用户信息
     */
    public static UserInfoResponse getUserInfo(final String accessToken, final String openid) {
        JSONObject result = getForEntity(userInfoUrl, accessToken, openid);
        return result.toJavaObject(UserInfoResponse.class);
    }

    /**
     * 用于校验access_token是否有效
     *
     * @return 如果access_token有效则返回为true
     */
    public static boolean auth(final String accessToken, final String openid) {
        try {
            // Any exception counts as an invalid token, including a non-zero errcode turned into
            // BaseException and any network failure; the response body is discarded.
            getForEntity(authUrl, accessToken, openid);
            return true;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            return false;
        }
    }

    private static JSONObject getForEntity(final String url, final String accessToken, final String openid) {
        Map<String, Object> uriParams = getUriParams();
        uriParams.put("accessToken", accessToken);
        uriParams.put("openid", openid);
        return getForEntity(url, uriParams);
    }

    private static JSONObject getForEntity(final String url, final Map<String, Object> uriParams) {
        JSONObject result = JSONObject.parseObject(restTemplate.getForEntity(url, String.class, uriParams).getBody());
        // keep the app secret and the tokens out of the logs
        Map<String, Object> loggedParams = Maps.newHashMap(uriParams);
        loggedParams.remove("secret");
        loggedParams.remove("accessToken");
        loggedParams.remove("refreshToken");
        // The error is logged and thrown only after the body has been parsed, so a failed call
        // still records the reply in the error log.
        if (hasError(result)) {
            logger.error("调用微信接口出错,url:[{}],uriParams:[{}],result:[{}]",
                    url, loggedParams, ToStringUtils.toString(result));
            throw new BaseException("调用微信接口出错");
        }
        logger.info("调用微信接口,url:[{}],uriParams:[{}]", url, loggedParams);
        return result;
    }

    private static boolean hasError(final JSONObject result) {
        // Reads errcode as a string, so a missing field or "0" means success, while for example
        // 40001 returns true.
        String errcode = result.getString("errcode");
        if (errcode != null && !errcode.equals("0")) {
            return true;
        }
        return false;
    }

    /**
     * Declared last, but it is only used inside methods, and those run after class initialization
     * has finished.
     */
    private static final Logger logger = LoggerFactory.getLogger(WeChatLoginApiUtils.class);

}
