/*
 * Registers a ForkJoinPool, built by Spring's factory bean from ForkJoinPoolProperties, unless the
 * application already has one, so components share a single injectable pool.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import java.util.concurrent.ForkJoinPool;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ForkJoinPoolFactoryBean;
import org.syratra.boot.calkin.core.properties.ForkJoinPoolProperties;

/**
 * ForkJoinPool自动配置
 */
@Configuration
@ConditionalOnClass(ForkJoinPoolFactoryBean.class)
@EnableConfigurationProperties(ForkJoinPoolProperties.class)
public class DefaultForkJoinPoolAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean(ForkJoinPool.class)
    public ForkJoinPoolFactoryBean forkJoinPoolFactoryBean(ForkJoinPoolProperties forkJoinPoolProperties) {
        ForkJoinPoolFactoryBean forkJoinPoolFactoryBean = new ForkJoinPoolFactoryBean();
        forkJoinPoolFactoryBean.setParallelism(forkJoinPoolProperties.getParallelism());
        forkJoinPoolFactoryBean.setAsyncMode(forkJoinPoolProperties.isAsyncMode());
        forkJoinPoolFactoryBean.setAwaitTerminationSeconds(forkJoinPoolProperties.getAwaitTerminationSeconds());
        // When commonPool is true, the factory exposes the JVM-wide common pool, and the
        // parallelism and asyncMode settings have no effect.
        forkJoinPoolFactoryBean.setCommonPool(forkJoinPoolProperties.isCommonPool());
        return forkJoinPoolFactoryBean;
    }
}
