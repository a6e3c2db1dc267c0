/*
 * Caches each appid's access token in memory next to its absolute expiry time in epoch
 * milliseconds, one concurrent map for each.
 */
package org.syratra.boot.calkin.core.wechat.login.applet.client.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存中的 access_token 存储
 */
public class InMemoryAccessTokenRepository implements AccessTokenRepository {

    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> expireTimes = new ConcurrentHashMap<>();

    @Override
    public String getAccessToken(final String appid) {
        Long expireTime = expireTimes.get(appid);
        // An expired entry reads as null but stays in both maps until overwritten.
        return expireTime != null && expireTime > System.currentTimeMillis() ? accessTokens.get(appid) : null;
    }

    @Override
    public void saveAccessToken(final String appid, final String accessToken, final long expiresIn) {
        accessTokens.put(appid, accessToken);
        // expiresIn is in seconds: 7200 gives now plus 7,200,000 ms.
        expireTimes.put(appid, System.currentTimeMillis() + expiresIn * 1000);
    }

}
