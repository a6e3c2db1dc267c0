/*
 * Configures Quartz when an EnabledQuartzAutoConfig bean is present. A scheduler customizer wires
 * in the Quartz transaction manager, a dedicated job executor and layered Quartz properties, and
 * the remaining beans supply the scheduling services. It imports the MyBatis configuration that
 * provides the named transaction manager, and it is processed after the data source
 * auto-configuration.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import org.quartz.core.QuartzScheduler;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.quartz.QuartzProperties;
import org.springframework.boot.autoconfigure.quartz.SchedulerFactoryBeanCustomizer;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.task.TaskExecutorBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.syratra.boot.calkin.core.config.DefaultQuartzMybatisConfig;
import org.syratra.boot.calkin.core.config.EnabledQuartzAutoConfig;
import org.syratra.boot.calkin.core.quartz.service.QuartzManageService;
import org.syratra.boot.calkin.core.quartz.service.ScheduleJobDetailsHistoryService;
import org.syratra.boot.calkin.core.quartz.service.ScheduleJobDetailsService;
import org.syratra.boot.calkin.core.quartz.service.ScheduleTriggersHistoryService;
import org.syratra.boot.calkin.core.quartz.service.ScheduleTriggersService;
import org.syratra.boot.calkin.core.quartz.service.impl.QuartzManageServiceImpl;
import org.syratra.boot.calkin.core.quartz.support.service.ScheduleJobService;

@Configuration
@ConditionalOnClass(QuartzScheduler.class)
@Import(DefaultQuartzMybatisConfig.class)
@ConditionalOnBean(EnabledQuartzAutoConfig.class)
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
public class DefaultQuartzAutoConfiguration {

    /**
     * 使用指定的事务管理器启动job,默认配置文件属性,springboot增加属性
     */
    @Bean
    @Order(0)
    public SchedulerFactoryBeanCustomizer defaultConfigCustomizer(
            @Qualifier(DefaultQuartzMybatisConfig.QUARTZ_TRANSACTION_MANAGER_NAME) final DataSourceTransactionManager quartzTransactionManager,
            final QuartzProperties quartzProperties
    ) {
        return schedulerFactoryBean -> {
            schedulerFactoryBean.setTransactionManager(quartzTransactionManager);
            // job执行器单独来
            schedulerFactoryBean.setTaskExecutor(quartzTaskExecutor(null));
            // 引入默认配置文件
            Properties defaultProperties = new Properties();
            // A missing or unreadable quartz/quartz.properties leaves the defaults empty, and
            // startup continues.
            try (InputStream in = new ClassPathResource("quartz/quartz.properties").getInputStream()) {
                defaultProperties.load(in);
            } catch (IOException e) {
                // ignore
            }
            // A Properties object built on defaults falls back to the file only for keys absent
            // from spring.quartz.properties, so a key set in both places takes the Spring value.
            Properties properties = new Properties(defaultProperties);
            properties.putAll(quartzProperties.getProperties());
            schedulerFactoryBean.setQuartzProperties(properties);
        };
    }

    @Bean
    @ConditionalOnMissingBean(ScheduleJobService.class)
    public ScheduleJobService scheduleJobService() {
        return new ScheduleJobService();
    }

    @Bean
    public QuartzManageService quartzManageService() {
        return new QuartzManageServiceImpl();
    }

    @Bean
    public ScheduleJobDetailsHistoryService scheduleJobDetailsHistoryService() {
        return new ScheduleJobDetailsHistoryService();
    }

    @Bean
    public ScheduleJobDetailsService scheduleJobDetailsService() {
        return new ScheduleJobDetailsService();
    }

    @Bean
    public ScheduleTriggersHistoryService scheduleTriggersHistoryService() {
        return new ScheduleTriggersHistoryService();
    }

    @Bean
    public ScheduleTriggersService scheduleTriggersService() {
        return new ScheduleTriggersService();
    }

    /**
     * job默认线程池
     */
    @Bean(name = "quartzTaskExecutor")
    @ConditionalOnMissingBean(name = "quartzTaskExecutor")
    @ConfigurationProperties("quartz.task-executor")
    public ThreadPoolTaskExecutor quartzTaskExecutor(TaskExecutorBuilder builder) {
        // Threads are named quartz-task-1, quartz-task-2 and so on, and quartz.task-executor
        // properties bound afterwards can override the pool settings. When the pool and queue are
        // full, the scheduling thread runs the job itself, and pending jobs finish on shutdown.
        return builder.threadNamePrefix("quartz-task-").customizers(taskExecutor -> {
            taskExecutor.setWaitForTasksToCompleteOnShutdown(true);
            taskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        }).build();
    }
}
