/*
 * Implements a lock shared across processes by storing an absolute expiry timestamp under one
 * Redis key through RedisService. lock() tries SETNX first. If the key is taken and its stored
 * timestamp has passed, lock() takes the key over with GETSET, and wins only when the value it
 * replaced is the one it just read. Between tries it sleeps 100 to 199 ms until the wait budget is
 * spent. unlock() clears the local flag and deletes the key when the stored timestamp passes its
 * check.
 */
package org.syratra.boot.calkin.core.redis.service.impl;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.syratra.boot.calkin.core.redis.Lock;
import org.syratra.boot.calkin.core.redis.service.RedisService;
import org.syratra.boot.calkin.core.utils.SpringBeanUtils;

/**
 * <p>
 * 注意:该redis锁不可重入,也就是说同一个客户端锁一次之后,未unlock之前不能再进行lock操作,否则会出现锁一直不能被释放的情况.
 * <p>
 * 注意redis的最大包大小,否则获取锁的时候会出现{@link RedisSystemException},但是这个获取锁的时候已经发送了setnx同时命令,
 * 所以后果是{@link RedisLock#lock()} 获取失败,但是在redis服务器中实际上存在lock_key(需要注意该锁的超时时间),
 * 但因为该方法一直没有捕获到 该lock_key的剩余时间不准确,导致了一旦抛出这个异常,过期时间无法进行预测,只能等到锁失效后才可以获取锁,
 */
@Deprecated
public class RedisLock implements Lock {

    private static Logger logger = LoggerFactory.getLogger(RedisLock.class);

    private String lockKey;

    /**
     * Fetched from the Spring context when the instance is created, so a RedisLock built before
     * the context is ready fails in check().
     */
    private RedisService redisService = SpringBeanUtils.getBean(RedisService.class);

    /**
     * Base for the random back-off: each pause is this value plus a random part below it, so 100
     * to 199 ms.
     */
    private static final Integer DEFAULT_ACQUIRY_RESOLUTION_MILLIS = 100;

    private Integer expireMsecs = 60 * 1000; //锁失效时间  毫秒
    private Integer timeoutMsecs = 10 * 1000; //获取锁的超时时间
    private Boolean locked = false; //获取锁的状态
    /**
     * The expiry this instance wrote when it acquired the lock; unlock() compares the stored value
     * against it.
     */
    private Long currentLockTime;

    //误使用同一个 RedisLock 实现两次获取锁
    //两个线程启动,第一个线程执行lock,成功,第二个线程执行lock,因为setnx的失败,所以sleep,第一个线程unlock,
    // 但是时间已经超时,所以不做任何操作,第二个线程被唤醒,但是因为时间超时了,所以可以getset,最有加锁成功

    /**
     * 使用RedisService作为redisClient锁,如果需要使用其他的redis客户端,不要使用此锁!
     *
     * @param lockKey
     * @param expireMsecs  单位毫秒
     * @param timeoutMsecs 单位毫秒
     */
    public RedisLock(final String lockKey, final Integer expireMsecs, final Integer timeoutMsecs) {
        // Field initializers have already run, so check() can reject both a blank key and a
        // missing RedisService bean with IllegalArgumentException.
        check(lockKey);
        this.lockKey = lockKey;
        this.expireMsecs = expireMsecs;
        this.timeoutMsecs = timeoutMsecs;
    }

    /**
     * 使用RedisService作为redisClient锁,如果需要使用其他的redis客户端,不要使用此锁!
     *
     * @param lockKey
     * @param expireMsecs(默认60秒) 单位毫秒
     * @param timeoutMsecs(默认10秒) 单位毫秒
     */
    public RedisLock(final String lockKey) {
        // Defaults: the lock expires 60,000 ms after acquisition, and lock() waits at most about
        // 10,000 ms.
        this(lockKey, 60 * 1000, 10 * 1000);
    }

    private void check(String lockKey) {
        Assert.isTrue(StringUtils.isNotBlank(lockKey), "lockKey不能为null");
        Assert.notNull(redisService, "redisService不能为null");
    }

    /**
     * @return 成功true 失败false
     * @throws RuntimeException thread interrupted
     */
    @Override
    public synchronized boolean lock() {

        // A local copy, so each call starts again with the full wait budget.
        Integer timeout = timeoutMsecs;//一是等待时间为了等待锁的释放,而是超过一定时间没有获取锁名就退出.
        // If this instance already holds the lock, the loop is skipped and true is returned
        // without contacting Redis.
        while (!locked && timeout >= 0) {

            // The stored value is an absolute expiry, not a duration: at time 1,000,000 ms with a
            // 60,000 ms expiry it stores 1,060,000.
            Long currentLockTime = System.currentTimeMillis() + expireMsecs;//为了尽量避免线程的阻塞时间,所以取较大的时间戳
            Boolean accept = redisService.setNX(lockKey, currentLockTime);

            if (!accept) {
                Long lockTime = redisService.get(lockKey);
                // The lock counts as stale only once the current time is past the stored expiry; a
                // null here means the key vanished since SETNX, so the loop retries.
                if (lockTime != null && System.currentTimeMillis() > lockTime) {
                    Long oldLockTime = redisService.getSet(lockKey, currentLockTime);
                    // A matching old value shows that no other client replaced the expiry between
                    // the read and GETSET.
                    if (oldLockTime == null || oldLockTime.equals(lockTime)) {//未被竞争锁住(为null时锁已被释放,本次已写入)
                        locked = true;
                        this.currentLockTime = currentLockTime;
                        break;
                    }
                }
            } else {
                locked = true;
                this.currentLockTime = currentLockTime;
                break;
            }

            // For example, Math.random() of 0.37 gives 37 + 100 = 137 ms, which is taken off the
            // budget before sleeping.
            Integer randomSleepMillis = (int) (Math.random() * DEFAULT_ACQUIRY_RESOLUTION_MILLIS) + DEFAULT_ACQUIRY_RESOLUTION_MILLIS;
            timeout -= randomSleepMillis;
            try {
                Thread.sleep(randomSleepMillis);
            } catch (InterruptedException e) {
                logger.error("异常", e);
                // An interrupt ends the wait with an unchecked exception, and locked stays false.
                throw new RuntimeException(e);
            }

        }
        return locked;
    }

    @Override
    public synchronized void unlock() {
        if (locked) {
            // The key is deleted only when the stored expiry is below this instance's own expiry
            // plus expireMsecs.
            Long time = redisService.get(lockKey);
            //只有未被其他线程中断的锁才做释放处理
            if (currentLockTime + expireMsecs > time) {
                redisService.del(lockKey);
            }
            // The local flag is cleared even when the key is left in Redis.
            locked = false;
        }
    }

    @Override
    public String getLockKey() {
        return lockKey;
    }
}
