/*
 * Registers reactive Redis beans, but only when the reactive Redis and Reactor classes are on the
 * classpath and an EnableRedisAutoConfig bean exists. It is ordered before Spring Boot's own Redis
 * configurations, so its @ConditionalOnMissingBean beans take the names first and Boot's versions
 * back off. Four of its beans use ReactiveRedisProperties: the Lettuce client resources, the
 * connection-sharing post-processor, and indirectly the template. The template's serializer comes
 * from defaultRedisSerializer, which relies on setBeanClassLoader having stored the loader first.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import io.lettuce.core.resource.DefaultClientResources;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisReactiveAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.ReactiveRedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.syratra.boot.calkin.core.config.EnableRedisAutoConfig;
import org.syratra.boot.calkin.core.properties.ReactiveRedisProperties;
import org.syratra.boot.calkin.core.redis.scan.ReactiveRedisKeyScanner;
import org.syratra.boot.calkin.core.redis.serializer.StringOrJdkRedisSerializer;

import reactor.core.publisher.Flux;

/**
 * @Description: 默认的操作redis配置类
 */
@Configuration
@ConditionalOnClass({ReactiveRedisConnectionFactory.class, ReactiveRedisTemplate.class, Flux.class})
@AutoConfigureBefore({RedisAutoConfiguration.class, RedisReactiveAutoConfiguration.class})
@ConditionalOnBean(EnableRedisAutoConfig.class)
@EnableConfigurationProperties(ReactiveRedisProperties.class)
public class DefaultReactiveRedisAutoConfiguration implements BeanClassLoaderAware {
    /** ClassLoader */
    private ClassLoader classLoader;

    /** 自定义属性扩展配置 */
    @Autowired
    private ReactiveRedisProperties reactiveRedisProperties;

    /**
     * @Description: 加入注入ReactiveRedisTemplate的函数
     */
    @Bean
    @ConditionalOnMissingBean(name = "reactiveRedisTemplate")
    public ReactiveRedisTemplate<Object, Object> reactiveRedisTemplate(
            final ReactiveRedisConnectionFactory reactiveRedisConnectionFactory) {
        // In a proxied @Configuration, each call to defaultRedisSerializer() resolves to the
        // container's bean rather than a new instance. So keys, values, hash keys and hash values
        // all share one StringOrJdkRedisSerializer.
        final RedisSerializationContext<Object, Object> serializationContext =
                RedisSerializationContext.newSerializationContext().key(defaultRedisSerializer()) //
                        .value(defaultRedisSerializer()).hashKey(defaultRedisSerializer()) //
                        .hashValue(defaultRedisSerializer()).build();
        // The template takes whatever ReactiveRedisConnectionFactory the context supplies. Only
        // the serialization is decided here.
        return new ReactiveRedisTemplate<>(reactiveRedisConnectionFactory, serializationContext);
    }

    // Spring calls this on the configuration instance before its bean methods are used. That lets
    // defaultRedisSerializer hand a non-null loader to the serializer for deserializing JDK
    // objects.
    @Override
    public void setBeanClassLoader(final ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * 格式化 序列化/反序列化对象器
     */
    @Bean
    @ConditionalOnMissingBean(name = "defaultRedisSerializer")
    @Qualifier("defaultRedisSerializer")
    public RedisSerializer<Object> defaultRedisSerializer() {
        // 格式化key:value
        return new StringOrJdkRedisSerializer(classLoader);
    }

    /**
     * 对lettuce默认的连接做操作
     */
    @Bean
    @ConditionalOnMissingBean(name = "lettuceConnectionFactoryObjectPostProcessor")
    public BeanPostProcessor lettuceConnectionFactoryObjectPostProcessor() {
        // A post-processor that runs for every bean created after it is registered. Only Lettuce
        // factories are changed, and all other beans pass through untouched.
        return new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(final Object bean, final String beanName)
                    throws BeansException {
                // The change is made before initialization, that is before the factory's
                // afterPropertiesSet sets up its connection handling. The sharing flag is
                // therefore in place when connections are first made.
                if (bean instanceof LettuceConnectionFactory) {
                    final LettuceConnectionFactory lettuceConnectionFactory = (LettuceConnectionFactory) bean;
                    // 按配置决定是否共用连接
                    lettuceConnectionFactory.setShareNativeConnection(reactiveRedisProperties.isShareNativeConnection());
                }
                // The same instance is returned, so the factory itself is not wrapped or replaced.
                return bean;
            }
        };
    }

    /**
     * lettuce 客户端使用的资源（线程池）
     */
    @Bean(destroyMethod = "shutdown") // 容器关闭时释放资源
    @ConditionalOnMissingBean
    public DefaultClientResources lettuceClientResources() {
        // The IO and computation pool sizes come straight from ReactiveRedisProperties. The bean's
        // destroyMethod calls shutdown on context close so these threads are released.
        return DefaultClientResources.builder().ioThreadPoolSize(reactiveRedisProperties.getIoThreadPoolSize())
                .computationThreadPoolSize(reactiveRedisProperties.getComputationThreadPoolSize()).build();
    }

    /**
     * reactive功能,scan功能
     */
    @Bean
    @ConditionalOnMissingBean(name = "reactiveRedisKeyScanner")
    public ReactiveRedisKeyScanner reactiveRedisKeyScanner() {
        // The scanner is built with no arguments and gets any collaborators through its own
        // wiring.
        return new ReactiveRedisKeyScanner();
    }


}
