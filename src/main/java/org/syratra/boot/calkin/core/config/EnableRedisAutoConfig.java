/*
 * Empty configuration, active only when Spring Data Redis's RedisOperations class is on the
 * classpath.
 */
package org.syratra.boot.calkin.core.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisOperations;

@Configuration
@ConditionalOnClass(RedisOperations.class)
public class EnableRedisAutoConfig {
}
