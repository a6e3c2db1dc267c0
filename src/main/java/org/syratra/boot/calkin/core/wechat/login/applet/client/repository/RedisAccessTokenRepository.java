/*
 * Keeps each appid's access token as a Redis value under keyPrefix plus appid with a TTL of
 * expiresIn seconds, so processes sharing that Redis share one token.
 */
package org.syratra.boot.calkin.core.wechat.login.applet.client.repository;

import java.time.Duration;

import lombok.Setter;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * Redis 中的 access_token 存储, 过期由 Redis 处理
 */
public class RedisAccessTokenRepository implements AccessTokenRepository {

    private final RedisTemplate<Object, Object> redisTemplate;

    @Setter
    private String keyPrefix = "wechat:applet:access_token:";

    public RedisAccessTokenRepository(final RedisTemplate<Object, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public String getAccessToken(final String appid) {
        return (String) redisTemplate.opsForValue().get(keyPrefix + appid);
    }

    @Override
    public void saveAccessToken(final String appid, final String accessToken, final long expiresIn) {
        redisTemplate.opsForValue().set(keyPrefix + appid, accessToken, Duration.ofSeconds(expiresIn));
    }

}
