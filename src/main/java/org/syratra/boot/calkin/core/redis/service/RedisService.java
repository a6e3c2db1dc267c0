package org.syratra.boot.calkin.core.redis.service;

import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.HyperLogLogOperations;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.core.ZSetOperations;

/**
 * 更建议开放全部的{link RedisOperations} 功能
 */
@Deprecated
public interface RedisService {

    void del(String... keys);

    /**
     * In the shown implementation, liveTime is in seconds. Zero or a negative value stores the key
     * with no expiry.
     */
    void set(String key, Object value, long liveTime);

    /**
     * Writes with no expiry. A plain SET also drops any expiry the key already had.
     */
    void set(String key, Object value);

    <T> T get(String key);

    SetOperations<String, Object> opsForSet();

    ValueOperations<String, Object> opsForValue();

    ListOperations<String, Object> opsForList();

    ZSetOperations<String, Object> opsForZSet();

    HyperLogLogOperations<String, Object> opsForHyperLogLog();

    <HK, HV> HashOperations<String, HK, HV> opsForHash();

    /**
     * Reports only whether the key is present. Its type and value are not checked.
     */
    boolean exists(String key);

    /**
     * Clears every key in the currently selected database, not just keys written through this
     * service.
     */
    void flushDB();

    long dbSize();

    String ping();

    /**
     * 对应redis的incr命令,value必须是数字,否者会出现异常
     * @param key
     * @return
     */
    Long incr(String key);

    /**
     * 对应redis的incrby命令,value必须是数字,否者会出现异常
     * @param key
     * @param delta 必须是整数
     * @return
     */
    Long incrBy(String key, Long delta);

    /**
     * 未实现,调用会抛出{@link UnsupportedOperationException}
     * @param key
     * @param delta
     * @return
     */
    Long decrBy(String key, Long delta);

    /**
     * 未实现,调用会抛出{@link UnsupportedOperationException}
     * @param key
     * @return
     */
    Long decr(String key);

    /**
     * 对应redis的setnx命令,如果key不存在,则设置key的值为value
     * @param key
     * @param value 最好是{@link String},{@link Long},{@link java.math.BigDecimal},{@link Integer},{@link Character},{@link Double} 等类型
     * @return 成功是true,否则false
     */
    Boolean setNX(String key, Object value);

    /**
     * 对应redis的GETSET命令,通过 SET key value 的方式重写旧值
     * @param key
     * @param value 最好是{@link String},{@link Long},{@link java.math.BigDecimal},{@link Integer},{@link Character},{@link Double} 等类型
     * @return 返回旧值,可能是null
     */
    <T> T getSet(String key, Object value);
}
