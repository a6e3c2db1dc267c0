/*
 * Wraps a Spring RedisTemplate with String keys as a small key-value service. It offers plain
 * reads and writes, counters, SETNX and GETSET, server commands run through a connection callback,
 * and direct access to the template's per-type operation views. set() refuses keys in a blocklist
 * filled in the constructor. decrBy always throws UnsupportedOperationException, and decr goes
 * through it. How values are encoded depends entirely on how the injected template is configured.
 */
package org.syratra.boot.calkin.core.redis.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.HyperLogLogOperations;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.core.ZSetOperations;
import org.syratra.boot.calkin.core.redis.service.RedisService;
import org.syratra.boot.calkin.core.utils.ToStringUtils;

@Deprecated
public class RedisServiceImpl implements RedisService {

    private final Logger logger = LoggerFactory.getLogger(RedisServiceImpl.class);

    /**
     * Keys that set() refuses to write; the constructor adds one entry, and nothing else in this
     * class changes the list.
     */
    private List<String> systemKeys = new ArrayList<>();

    /**
     * Injected by the container and used by every method, so none of them works on an instance
     * built outside Spring.
     */
    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    public RedisServiceImpl() {
        systemKeys.add("system keys");
    }

    @Override
    public void del(final String... keys) {
        // The guard avoids formatting the key array when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("---del keys [{}]---", Arrays.toString(keys));
        }
        // All keys go to the template in a single delete call.
        redisTemplate.delete(Arrays.asList(keys));
    }

    @Override
    public void set(final String key, final Object value, final long liveTime) {
        // A refused key is only logged; the caller gets no exception and nothing is written.
        if (systemKeys.contains(key)) {
            logger.error("---can not set system keys with this way," + "please try with they own way---");
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("---set key [{}],val [{}]---", key, ToStringUtils.toString(value));
        }

        // liveTime is in seconds, and zero or below means no expiry: set(key, value) passes -1, so
        // the key never expires.
        if (liveTime > 0) {
            redisTemplate.opsForValue().set(key, value, liveTime, TimeUnit.SECONDS);
        } else {
            redisTemplate.opsForValue().set(key, value);
        }
    }

    @Override
    public void set(final String key, final Object value) {
        set(key, value, -1);
    }

    @Override
    public <T> T get(final String key) {
        // The cast is unchecked, so a wrong T surfaces as ClassCastException where the caller
        // assigns the result.
        return (T) redisTemplate.opsForValue().get(key);
    }

    @Override
    public boolean exists(final String key) {
        return redisTemplate.hasKey(key);
    }

    @Override
    public void flushDB() {
        // FLUSHDB clears every key in the selected database, not only those written through this
        // service.
        redisTemplate.execute((RedisCallback<Void>) connection -> {
            connection.flushDb();
            return null;
        });
    }

    @Override
    public long dbSize() {
        return redisTemplate.execute((RedisCallback<Long>) connection -> connection.dbSize());
    }

    @Override
    public String ping() {
        return redisTemplate.execute((RedisCallback<String>) connection -> connection.ping());
    }

    @Override
    public SetOperations<String, Object> opsForSet() {
        return redisTemplate.opsForSet();
    }

    @Override
    public ValueOperations<String, Object> opsForValue() {
        return redisTemplate.opsForValue();
    }

    @Override
    public ListOperations<String, Object> opsForList() {
        return redisTemplate.opsForList();
    }

    @Override
    public ZSetOperations<String, Object> opsForZSet() {
        return redisTemplate.opsForZSet();
    }

    @Override
    public HyperLogLogOperations<String, Object> opsForHyperLogLog() {
        return redisTemplate.opsForHyperLogLog();
    }

    @Override
    public <HK, HV> HashOperations<String, HK, HV> opsForHash() {
        return redisTemplate.opsForHash();
    }

    @Override
    public Long incrBy(final String key, final Long delta) {
        // The increment runs on the server, so a stored value that is not an integer makes the
        // call fail.
        return redisTemplate.opsForValue().increment(key, delta);
    }

    @Override
    public Long incr(final String key) {
        return incrBy(key, 1L);
    }

    @Override
    public Long decrBy(final String key, final Long delta) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Long decr(final String key) {
        // This always throws, because decrBy is not implemented.
        return decrBy(key, 1L);
    }

    @Override
    public Boolean setNX(final String key, final Object value) {
        // Returns true only when the key was absent and has now been written.
        return redisTemplate.opsForValue().setIfAbsent(key, value);
    }

    @Override
    public <T> T getSet(final String key, final Object value) {
        // Writes the new value and returns the previous one, or null when the key did not exist.
        return (T) redisTemplate.opsForValue().getAndSet(key, value);
    }

}
