/*
 * Blocking per-user request lock. Around any @UserLock method, it atomically sets a Redis key
 * built from the prefix and user id to a random token with an expiry. It then runs the method and
 * finally deletes the key through a compare-and-delete script. A second request from the same user
 * is rejected at once rather than queued. Calls with no current user run unlocked.
 */
package org.syratra.boot.calkin.core.lock;

import java.time.Duration;
import java.util.Collections;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.syratra.boot.calkin.core.exception.BaseException;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;
import org.syratra.boot.calkin.core.utils.SecurityUtils;
import org.syratra.boot.calkin.core.utils.UUIDUtils;

/**
 * 基于用户的请求锁
 */
@Aspect
public class UserLockAspect {

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    private static final String DEFAULT_KEY_PREFIX = "syratra:UserLock:";

    /**
     * 仅当锁仍为本次请求持有(值相同)时删除
     */
    static final RedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end", Long.class);

    /**
     * 锁的超时时长，即redis key的失效时间，并非阻塞等待锁的释放，同一用户的请求同时只容许一个
     */
    @Value("${userLock.timeout:60s}")
    private Duration timeout;

    /**
     * redis key的前缀
     */
    @Value("${userLock.keyPrefix:syratra:UserLock:}")
    private String keyPrefix = DEFAULT_KEY_PREFIX;

    // this just a sign to indicate that the annotation can work only on the type or the method
    @Pointcut("@within(UserLock) || @annotation(UserLock)")
    public void logJoinPointAnnotation() {
    }

    @Around("logJoinPointAnnotation()")
    public Object doAround(final ProceedingJoinPoint pjp) throws Throwable {
        // 判断是否为当前用户加锁
        UserInfo userInfo = SecurityUtils.getCurrentUser();
        // 如果当前不存在用户上下文，则跳过加锁操作
        if (userInfo == null) {
            // Without a user context there is no id to key on, so the method runs unguarded.
            return pjp.proceed();
        } else {
            final String token = UUIDUtils.getUUID();
            // The key is set only if absent, together with the expiry. A false result means
            // another request from this user holds the key, and the expiry frees it if a holder
            // never releases.
            if (redisTemplate.opsForValue().setIfAbsent(keyPrefix + userInfo.getUserId(), token, timeout)) {
                // finally releases the key even when the method throws. The script compares the
                // token first: with a 60s timeout, a request running 70s finds its key expired and
                // possibly retaken by request B with a new token. The comparison fails, so it
                // returns 0 and leaves B's lock intact.
                try {
                    return pjp.proceed();
                } finally {
                    // 删除本次请求持有的锁
                    redisTemplate.execute(UNLOCK_SCRIPT, Collections.singletonList(keyPrefix + userInfo.getUserId()), token);
                }
            } else {
                // 设置当前用户锁失败后的返回提示信息
                throw new BaseException("当前请求同一时间只可执行一个请求");
            }
        }
    }

    /**
     * Sets the expiry for locks taken after this call, replacing the injected value.
     */
    public void setTimeout(final Duration timeout) {
        this.timeout = timeout;
    }

    /**
     * Changing the prefix while requests are in flight makes their release target a different key
     * from the one they set.
     */
    public void setKeyPrefix(final String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

}
