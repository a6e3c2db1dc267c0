/*
 * Streams the Redis keys that match a glob pattern without blocking, by running SCAN through the
 * injected reactive template and turning each key into a string.
 */
package org.syratra.boot.calkin.core.redis.scan;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.data.redis.core.ScanOptions;

import reactor.core.publisher.Flux;

/**
 * 基于ReactiveRedisTemplate,Flux非阻塞方式,使用scan功能获取redis key
 */
public class ReactiveRedisKeyScanner {

    @Autowired
    private ReactiveRedisTemplate<Object, Object> redisTemplate;

    public Flux<String> scan(String pattern) {
        // The count is only a batch-size hint for each SCAN step; it does not limit how many keys
        // the Flux emits.
        return redisTemplate.scan(ScanOptions.scanOptions().count(Long.MAX_VALUE).match(pattern).build())
                .map(Object::toString);
    }
}
