/*
 * Keeps OAuth2 authorization codes in Redis for the random-value code services. store saves the
 * authentication under a namespaced key that expires, and remove reads and deletes that key in a
 * single Lua script, so a code can be redeemed only once. getCodeKey builds the key from
 * namespace, codePrefix and code, so changing either setter while codes are live makes those codes
 * unreachable.
 */
package org.syratra.boot.calkin.core.oauth2.provider.code;

import java.time.Duration;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.code.RandomValueAuthorizationCodeServices;

/**
 * <p>
 * 使用Redis的Oauth2 Code存储
 * </p>
 */
public class RedisAuthorizationCodeServices extends RandomValueAuthorizationCodeServices {

    /**
     * 读取并删除验证码, 一次原子操作, 验证码只能兑换一次
     */
    private static final RedisScript<Object> GET_AND_DELETE = new DefaultRedisScript<>(
            "local v = redis.call('GET', KEYS[1]) redis.call('DEL', KEYS[1]) return v", Object.class);

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    /**
     * 验证码存活时间
     */
    private Duration codeLiveTime = Duration.ofMinutes(1);
    /**
     * 存储空间前缀
     */
    private String namespace = "syratra:";
    /**
     * 验证码在redis key前缀
     */
    private String codePrefix = "oauth2_code";

    /**
     * With the defaults, code "abc" maps to "syratra:oauth2_code:abc". No separator is added after
     * namespace, so a custom namespace must end with its own ":".
     */
    private String getCodeKey(String code) {
        return namespace + codePrefix + ":" + code;
    }

    @Override
    protected void store(String code, OAuth2Authentication authentication) {
        // The entry expires after codeLiveTime, one minute by default, so a code that is never
        // redeemed disappears without a remove call.
        redisTemplate.opsForValue().set(getCodeKey(code), authentication, codeLiveTime);
    }

    @Override
    protected OAuth2Authentication remove(String code) {
        // The read and the delete run in one Redis call, so two concurrent redemptions cannot both
        // get the authentication. A missing or expired key yields null. The cast relies on the
        // template's serializer restoring the stored object.
        return (OAuth2Authentication) redisTemplate.execute(GET_AND_DELETE, List.of(getCodeKey(code)));
    }

    public Duration getCodeLiveTime() {
        return codeLiveTime;
    }

    public void setCodeLiveTime(final Duration codeLiveTime) {
        this.codeLiveTime = codeLiveTime;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    public String getCodePrefix() {
        return codePrefix;
    }

    public void setCodePrefix(final String codePrefix) {
        this.codePrefix = codePrefix;
    }
}
