/*
 * Calls the WeChat mini-program endpoints in a per-user order: code2Session trades the wx.login
 * code for openid and session_key and stores that reply through WeChatAppletLoginContext, and
 * getUserInfo later reads the session_key back to check the signature and decrypt the user data.
 * getAccessToken is per app rather than per user and caches its token in the repository keyed by
 * appid. Every remote call goes through get, which adds appid and secret, parses the JSON and
 * rejects replies that fail bean validation.
 */
package org.syratra.boot.calkin.core.wechat.login.applet.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.validation.Validator;

import lombok.SneakyThrows;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.client.RestTemplate;
import org.syratra.boot.calkin.core.exception.BaseException;
import org.syratra.boot.calkin.core.model.wechat.login.resp.AccessTokenResponse;
import org.syratra.boot.calkin.core.wechat.login.applet.client.repository.AccessTokenRepository;
import org.syratra.boot.calkin.core.wechat.login.applet.client.resp.Code2SessionResponse;
import org.syratra.boot.calkin.core.wechat.login.applet.client.resp.UserInfoResponse;
import org.syratra.boot.calkin.core.wechat.login.applet.properties.WeChatAppletProperties;

/**
 * 小程序登录客户端
 */
public class WeChatAppletLoginClient {

    /**
     * Unknown fields are ignored, so an error reply such as {errcode, errmsg} still parses and is
     * caught by validation rather than by Jackson.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final RestTemplate restTemplate;
    private final WeChatAppletProperties weChatAppletProperties;
    private final Validator validator;
    private final AccessTokenRepository accessTokenRepository;
    private final WeChatAppletLoginContext weChatAppletLoginContext;

    public WeChatAppletLoginClient(final RestTemplate restTemplate, final WeChatAppletProperties weChatAppletProperties,
                                   final Validator validator, final AccessTokenRepository accessTokenRepository,
                                   final WeChatAppletLoginContext weChatAppletLoginContext) {
        this.restTemplate = restTemplate;
        this.weChatAppletProperties = weChatAppletProperties;
        this.validator = validator;
        this.accessTokenRepository = accessTokenRepository;
        this.weChatAppletLoginContext = weChatAppletLoginContext;
    }

    /**
     * 用wx.login得到的code换取session_key, 保存在会话中
     */
    public Code2SessionResponse code2Session(final String code) {
        Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("code", code);
        Code2SessionResponse response = get(weChatAppletProperties.getCode2SessionUrl(), Code2SessionResponse.class, uriVariables);
        // A rejected code throws inside get before this line, so setCode2SessionResponse is not
        // called for it.
        weChatAppletLoginContext.setCode2SessionResponse(response);
        return response;
    }

    /**
     * 获取access_token, 过期后重新获取
     */
    public String getAccessToken() {
        String appid = weChatAppletProperties.getAppid();
        String accessToken = accessTokenRepository.getAccessToken(appid);
        // Null means no token or an expired one for this appid; the new token is saved with
        // WeChat's expires_in seconds, e.g. 7200.
        if (accessToken == null) {
            AccessTokenResponse response = get(weChatAppletProperties.getAccessTokenUrl(), AccessTokenResponse.class, new HashMap<>());
            accessToken = response.getAccessToken();
            accessTokenRepository.saveAccessToken(appid, accessToken, response.getExpiresIn());
        }
        return accessToken;
    }

    /**
     * 用会话中的session_key校验签名 sha1(rawData + session_key), 并解密encryptedData
     */
    @SneakyThrows
    public UserInfoResponse getUserInfo(final String rawData, final String signature, final String encryptedData, final String iv) {
        Code2SessionResponse code2SessionResponse = weChatAppletLoginContext.getCode2SessionResponse();
        // code2Session must have run for the same user context first; otherwise there is no key to
        // verify with.
        if (code2SessionResponse == null) {
            throw new BadCredentialsException("会话中没有session_key");
        }
        String sessionKey = code2SessionResponse.getSessionKey();
        // The expected signature is the lowercase hex SHA-1 of rawData followed by the session_key
        // string exactly as received, in UTF-8; the comparison is case-sensitive.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((rawData + sessionKey).getBytes(StandardCharsets.UTF_8));
        if (!BaseEncoding.base16().lowerCase().encode(sha1).equals(signature)) {
            throw new BadCredentialsException("签名校验失败");
        }
        Base64.Decoder decoder = Base64.getDecoder();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Key and iv arrive base64-encoded; a 16-byte decoded key gives AES-128, and a bad key
        // length or malformed base64 throws, passed on unchecked by @SneakyThrows.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decoder.decode(sessionKey), "AES"),
                new IvParameterSpec(decoder.decode(iv)));
        return OBJECT_MAPPER.readValue(cipher.doFinal(decoder.decode(encryptedData)), UserInfoResponse.class);
    }

    @SneakyThrows
    private <T> T get(final String url, final Class<T> type, final Map<String, Object> uriVariables) {
        // put writes into the caller's map, so callers must pass a fresh mutable map; an immutable
        // one would throw here.
        uriVariables.put("appid", weChatAppletProperties.getAppid());
        uriVariables.put("secret", weChatAppletProperties.getSecret());
        String body = restTemplate.getForObject(url, String.class, uriVariables);
        T response = OBJECT_MAPPER.readValue(body, type);
        // A reply that parses but breaks a constraint, such as an error body without session_key,
        // becomes BaseException carrying the raw body.
        if (!validator.validate(response).isEmpty()) {
            throw new BaseException("调用微信接口出错: " + body);
        }
        return response;
    }

}
