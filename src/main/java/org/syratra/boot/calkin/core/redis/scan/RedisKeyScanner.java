/*
 * Lists Redis keys matching a glob pattern by walking a SCAN cursor on a raw template connection,
 * decoding each key with the template's key serializer.
 */
package org.syratra.boot.calkin.core.redis.scan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;

/**
 * 基于RedisTemplate,使用scan功能获取redis key
 */
public class RedisKeyScanner {

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    public List<String> scan(String pattern) {

        List<String> keys = new ArrayList<>();
        this.redisTemplate.execute((RedisCallback<Object>) connection -> {
            // Count is only a per-round hint; Long.MAX_VALUE asks for as many keys per round as
            // the server gives.
            try (Cursor<byte[]> cursor = connection.scan(ScanOptions.scanOptions().count(Long.MAX_VALUE).match(pattern).build())) {
                cursor.forEachRemaining(e -> {
                    String key = redisTemplate.getKeySerializer().deserialize(e).toString();
                    keys.add(key);
                });
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        });
        // Keys reach the list through the closure; the callback's null result is discarded.
        return keys;
    }
}
