/*
 * Turns on Spring's @Async support when an EnabledAsyncAutoConfig bean is present. It supplies a
 * default AsyncConfigurer that sends async methods to a dedicated thread pool and logs their
 * uncaught exceptions. Each of the three beans is skipped if the application already defines its
 * own.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.aop.interceptor.SimpleAsyncUncaughtExceptionHandler;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.task.TaskExecutorBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.AsyncConfigurerSupport;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.syratra.boot.calkin.core.config.EnabledAsyncAutoConfig;

@Configuration
@EnableAsync
@ConditionalOnClass(EnableAsync.class)
@ConditionalOnBean(EnabledAsyncAutoConfig.class)
public class DefaultAsyncAutoConfiguration {
    /**
     * 默认实现，使用自定义的线程池&异常处理
     */
    @Bean
    @ConditionalOnMissingBean
    public AsyncConfigurer defaultAsyncConfigurer() {
        return new AsyncConfigurerSupport() {
            @Override
            public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
                // Calling through the enclosing configuration instance returns the container's
                // handler bean rather than building a new handler on each call.
                return DefaultAsyncAutoConfiguration.this.defaultAsyncUncaughtExceptionHandler();
            }

            @Override
            public Executor getAsyncExecutor() {
                // Because @Configuration classes are proxied, this call returns the
                // container-built asyncTaskExecutor bean; the null argument is never used.
                return asyncTaskExecutor(null);
            }
        };
    }

    /**
     * 默认线程池
     */
    @Bean(name = "asyncTaskExecutor")
    @ConfigurationProperties("async.task-executor")
    @ConditionalOnMissingBean(name = "asyncTaskExecutor")
    public ThreadPoolTaskExecutor asyncTaskExecutor(TaskExecutorBuilder builder) {
        // Threads are named async-task-1, async-task-2 and so on; properties under
        // async.task-executor are bound onto the built executor afterwards and can override its
        // pool sizes.
        return builder.threadNamePrefix("async-task-").customizers(taskExecutor -> {
            taskExecutor.setWaitForTasksToCompleteOnShutdown(true);
            // When the pool and queue are full, the submitting thread runs the task itself instead
            // of rejecting it; on shutdown, queued tasks are allowed to finish.
            taskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        }).build();
    }

    /**
     * 默认的异步异常处理器，简单输出堆栈信息
     */
    @Bean
    @ConditionalOnMissingBean
    public AsyncUncaughtExceptionHandler defaultAsyncUncaughtExceptionHandler() {
        return new SimpleAsyncUncaughtExceptionHandler();
    }
}
