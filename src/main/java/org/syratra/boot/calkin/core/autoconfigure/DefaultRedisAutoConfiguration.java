/*
 * Configures blocking Redis access when RedisOperations is on the classpath and an
 * EnableRedisAutoConfig bean exists, ordered before Spring Boot's RedisAutoConfiguration.
 * redisTemplate gets its value serializer by the qualifier defaultRedisSerializer. The reactive
 * configuration declares a bean of that same name, also conditional on it being missing, so when
 * both are active only one such serializer exists. The file also registers a key scanner and the
 * RedisService used by RedisLock.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.syratra.boot.calkin.core.config.EnableRedisAutoConfig;
import org.syratra.boot.calkin.core.redis.scan.RedisKeyScanner;
import org.syratra.boot.calkin.core.redis.serializer.StringOrJdkRedisSerializer;
import org.syratra.boot.calkin.core.redis.service.RedisService;
import org.syratra.boot.calkin.core.redis.service.impl.RedisLock;
import org.syratra.boot.calkin.core.redis.service.impl.RedisServiceImpl;

/**
 * @Description: the redis config
 */
@Configuration
@ConditionalOnClass(RedisOperations.class)
@AutoConfigureBefore(RedisAutoConfiguration.class)
@ConditionalOnBean(EnableRedisAutoConfig.class)
public class DefaultRedisAutoConfiguration implements BeanClassLoaderAware {
    /** ClassLoader */
    private ClassLoader classLoader;

    /**
     * @Description: 加入注入RedisTemplate的函数
     * @param redisConnectionFactory lettuce / jedis connection factory，two implmentations of spring-data-redis
     * @return RedisTemplate<Object, Object>
     */
    @Bean
    @ConditionalOnMissingBean(name = "redisTemplate")
    public RedisTemplate<Object, Object> redisTemplate(final RedisConnectionFactory redisConnectionFactory,
            @Qualifier("defaultRedisSerializer") final RedisSerializer<?> defaultRedisSerializer) {
        // The qualifier parameter binds to whichever defaultRedisSerializer bean the context
        // holds, which may come from this class, the reactive configuration or the application.
        final RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();

        // 使用string serializer
        redisTemplate.setKeySerializer(RedisSerializer.string());
        // Keys and hash keys are plain strings. Values and hash values have no explicit
        // serializer, so the template uses the default serializer set next.
        redisTemplate.setHashKeySerializer(RedisSerializer.string());
        // 使用对象的格式器
        redisTemplate.setDefaultSerializer(defaultRedisSerializer);

        // The factory must be set before afterPropertiesSet, which requires a connection factory.
        // That call also fills the unset value and hash-value serializers from the default, so the
        // returned template is usable at once.
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        redisTemplate.afterPropertiesSet();
        return redisTemplate;
    }

    @Override
    public void setBeanClassLoader(final ClassLoader classLoader) {
        // The stored loader is passed into the StringOrJdkRedisSerializer built by
        // defaultRedisSerializer.
        this.classLoader = classLoader;
    }

    /**
     * 格式化 序列化/反序列化对象器
     */
    @Bean
    @ConditionalOnMissingBean(name = "defaultRedisSerializer")
    @Qualifier("defaultRedisSerializer")
    public RedisSerializer<?> defaultRedisSerializer() {
        // 格式化key:value
        return new StringOrJdkRedisSerializer(classLoader);
    }

    /**
     * redis key scan
     */
    @Bean
    @ConditionalOnMissingBean(name = "redisKeyScanner")
    public RedisKeyScanner redisKeyScanner() {
        // Built with no arguments, and skipped if a bean named redisKeyScanner already exists.
        return new RedisKeyScanner();
    }

    /**
     * {@link RedisLock} 使用的 RedisService
     */
    @Bean
    @ConditionalOnMissingBean
    @SuppressWarnings("deprecation")
    public RedisService redisService() {
        // A bare RedisServiceImpl is returned; the warning suppression covers the deprecated use
        // inside this method.
        return new RedisServiceImpl();
    }
}
