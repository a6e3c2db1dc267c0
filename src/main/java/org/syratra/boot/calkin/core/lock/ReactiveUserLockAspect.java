/*
 * Reactive form of the per-user request lock for methods that return a Mono. The advice first
 * checks the return type, then resolves the current user. It claims a Redis key for that user with
 * a random token and an expiry, and the key stays held until the returned Mono terminates. If
 * there is no user, the call goes through without a lock. Release uses
 * UserLockAspect.UNLOCK_SCRIPT, so only the request holding the token deletes the key. The prefix
 * here is a constant, not the configurable one.
 */
package org.syratra.boot.calkin.core.lock;

import java.time.Duration;
import java.util.Collections;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.syratra.boot.calkin.core.exception.BaseException;
import org.syratra.boot.calkin.core.utils.ReactiveSecurityUtils;
import org.syratra.boot.calkin.core.utils.UUIDUtils;

import lombok.SneakyThrows;
import reactor.core.publisher.Mono;

/**
 * 基于用户的请求锁
 */
@Aspect
public class ReactiveUserLockAspect {

    private static final Logger logger = LoggerFactory.getLogger(ReactiveUserLockAspect.class);

    @Autowired
    private ReactiveRedisTemplate<Object, Object> reactiveRedisTemplate;

    /**
     * The lock key is this prefix followed by the user id, so each user has exactly one lock.
     */
    private final static String KEY_PREFIX = "syratra:UserLock:";

    /**
     * 锁的超时时长，即redis key的失效时间，并非阻塞等待锁的释放，同一用户的请求同时只容许一个
     */
    @Value("${userLock.timeout:60s}")
    private Duration timeout;

    // this just a sign to indicate that the annotation can work only on the type or the method
    @Pointcut("@within(UserLock) || @annotation(UserLock)")
    public void logJoinPointAnnotation() {
    }

    @Around("logJoinPointAnnotation()")
    public Mono<Object> doAround(final ProceedingJoinPoint pjp) throws Throwable {

        // The result must be a Mono so that locking can be chained onto it. The check compares the
        // declared return type for exact equality, so Flux or any other type is rejected before
        // any Redis call.
        if (pjp.getSignature() instanceof MethodSignature) {
            MethodSignature ms = (MethodSignature) pjp.getSignature();
            Class<?> returnType = ms.getReturnType();

            if (!returnType.equals(Mono.class)) {
                throw new BaseException("@UserLock must return a Mono");
            }
        } else {
            throw new BaseException("@UserLock must return a Mono");
        }

        // 判断是否为当前用户加锁
        final String token = UUIDUtils.getUUID();
        // A missing user becomes a SkipException, which onErrorResume turns into an unlocked call.
        // setIfAbsent returning false is filtered to empty and becomes the "one request at a time"
        // error, which is not a SkipException and so reaches the caller. doFinally fires on
        // complete, error or cancel and subscribes the unlock script on its own. The token is
        // created per invocation, so the script deletes the key only if it still holds this
        // request's token.
        return ReactiveSecurityUtils.getCurrentUser()
            // 获取不到用户信息，则跳过加锁操作
            .switchIfEmpty(Mono.error(new SkipException()))
            .flatMap(userInfo -> reactiveRedisTemplate.opsForValue()
                .setIfAbsent(KEY_PREFIX + userInfo.getUserId(), token, timeout).filter(result -> result)
                // 设置当前用户锁失败后的返回提示信息
                .switchIfEmpty(Mono.error(new BaseException("当前请求同一时间只可执行一个请求")))
                // 结束、出错或取消时，删除本次请求持有的锁
                .flatMap(result -> proceed(pjp).doFinally(signal -> reactiveRedisTemplate.execute(UserLockAspect.UNLOCK_SCRIPT,
                    Collections.singletonList(KEY_PREFIX + userInfo.getUserId()), Collections.singletonList(token)).subscribe())))
            // 根据异常类型判断是否跳过加锁直接执行
            .onErrorResume(SkipException.class, e -> proceed(pjp));
    }

    /**
     * 跳过加锁
     *
     */
    private class SkipException extends RuntimeException {
    }

    /**
     * 反应流继续往下执行
     * 
     * @param pjp 切面对象
     */
    @SneakyThrows
    private Mono<Object> proceed(ProceedingJoinPoint pjp) {
        // The cast is unchecked, relying on the return-type check in doAround. @SneakyThrows
        // rethrows any Throwable from proceed without declaring it.
        return (Mono<Object>) pjp.proceed();
    }

}
