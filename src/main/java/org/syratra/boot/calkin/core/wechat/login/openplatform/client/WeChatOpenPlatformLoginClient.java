/*
 * Runs the website QR-login exchange in three calls: getQrConnectUrl creates a random state,
 * stores it through WeChatLoginContext and builds the QR page address; on the callback
 * getAccessToken checks the returned state against the stored one before trading the code for a
 * token; getUserInfo then fetches the profile with that token. Every template gets appid and
 * secret from getUriVariables, and get parses and validates each reply.
 */
package org.syratra.boot.calkin.core.wechat.login.openplatform.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.validation.Validator;

import lombok.SneakyThrows;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;
import org.syratra.boot.calkin.core.exception.BaseException;
import org.syratra.boot.calkin.core.model.wechat.login.resp.AccessTokenResponse;
import org.syratra.boot.calkin.core.wechat.login.openplatform.client.resp.UserInfoResponse;
import org.syratra.boot.calkin.core.wechat.login.openplatform.properties.WeChatOpenPlatformLoginProperties;

/**
 * 微信开放平台(网站扫码)登录客户端
 */
public class WeChatOpenPlatformLoginClient {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final WeChatOpenPlatformLoginProperties weChatOpenPlatformLoginProperties;
    private final RestTemplate restTemplate;
    private final Validator validator;
    private final WeChatLoginContext weChatLoginContext;

    public WeChatOpenPlatformLoginClient(final WeChatOpenPlatformLoginProperties weChatOpenPlatformLoginProperties,
                                         final RestTemplate restTemplate, final Validator validator,
                                         final WeChatLoginContext weChatLoginContext) {
        this.weChatOpenPlatformLoginProperties = weChatOpenPlatformLoginProperties;
        this.restTemplate = restTemplate;
        this.validator = validator;
        this.weChatLoginContext = weChatLoginContext;
    }

    /**
     * 生成state保存在会话中, 返回扫码登录页的地址
     */
    public String getQrConnectUrl(final String redirectUri) {
        // The state must come back unchanged with the callback, which ties the callback to the
        // context that asked for the QR page.
        String state = UUID.randomUUID().toString();
        weChatLoginContext.setState(state);
        Map<String, Object> uriVariables = getUriVariables();
        uriVariables.put("redirectUri", redirectUri);
        uriVariables.put("scope", weChatOpenPlatformLoginProperties.getScope());
        uriVariables.put("state", state);
        // Each {name} placeholder is filled from the map, and a template placeholder missing from
        // it throws IllegalArgumentException. secret is in the map too, but the QR template has no
        // {secret}, so it stays out of this browser-facing address.
        return new DefaultUriBuilderFactory().expand(weChatOpenPlatformLoginProperties.getQrConnectUrl(), uriVariables).toString();
    }

    /**
     * 校验state后, 通过code获取access_token
     */
    public AccessTokenResponse getAccessToken(final String code, final String state) {
        String expectedState = weChatLoginContext.getState();
        // A null stored state, as when getQrConnectUrl never ran for this context, fails like a
        // mismatch, and so does a null state argument, both before WeChat is called.
        if (expectedState == null || !expectedState.equals(state)) {
            throw new BadCredentialsException("state不匹配");
        }
        Map<String, Object> uriVariables = getUriVariables();
        uriVariables.put("code", code);
        return get(weChatOpenPlatformLoginProperties.getAccessTokenUrl(), AccessTokenResponse.class, uriVariables);
    }

    /**
     * 获取用户信息
     */
    public UserInfoResponse getUserInfo(final AccessTokenResponse accessTokenResponse) {
        Map<String, Object> uriVariables = getUriVariables();
        uriVariables.put("accessToken", accessTokenResponse.getAccessToken());
        // The userinfo template needs both {accessToken} and {openid}, taken from the token reply.
        uriVariables.put("openid", accessTokenResponse.getOpenid());
        return get(weChatOpenPlatformLoginProperties.getUserInfoUrl(), UserInfoResponse.class, uriVariables);
    }

    private Map<String, Object> getUriVariables() {
        // A new mutable map on each call, since callers add their own entries to it.
        Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("appid", weChatOpenPlatformLoginProperties.getAppid());
        uriVariables.put("secret", weChatOpenPlatformLoginProperties.getSecret());
        return uriVariables;
    }

    @SneakyThrows
    private <T> T get(final String url, final Class<T> type, final Map<String, Object> uriVariables) {
        String body = restTemplate.getForObject(url, String.class, uriVariables);
        T response = OBJECT_MAPPER.readValue(body, type);
        // Error replies still parse because unknown fields are ignored, so only the response
        // class's constraints turn them into BaseException.
        if (!validator.validate(response).isEmpty()) {
            throw new BaseException("调用微信接口出错: " + body);
        }
        return response;
    }

}
