/*
 * Spring-aware Quartz job factory that first asks the application context for a bean of the job's
 * class. When no such bean is defined, it lets SpringBeanJobFactory build the instance and then
 * autowires it. setApplicationContext captures both the context and its autowire-capable factory,
 * and it must run before any job is created.
 */
package org.syratra.boot.calkin.core.quartz.support.spring;

import org.quartz.spi.TriggerFiredBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * The JobFactory:AutowiringSpringBeanJobFactory.
 * 根据ApplicationContext.getBean(JobDetail.getJobClass)获取该Bean;若无则新建并注入其依赖
 * The JobFactory is needed for injection of collaborators to
 * Quartz jobs.
 * (this like same): org.springframework.scheduling.quartz.SpringBeanJobFactory
 **/
@Deprecated
public class AutowiringSpringBeanJobFactory extends SpringBeanJobFactory implements
    ApplicationContextAware {

  private ApplicationContext applicationContext;

  private AutowireCapableBeanFactory autowireCapableBeanFactory;

  private static final Logger logger = LoggerFactory.getLogger(AutowiringSpringBeanJobFactory.class);

  @Override
  protected Object createJobInstance(final TriggerFiredBundle bundle) throws Exception {
    Object job = null;
    try {
      // Only NoSuchBeanDefinitionException is caught and logged, so other lookup failures reach
      // the caller.
      job = applicationContext.getBean(bundle.getJobDetail().getJobClass());
    } catch (NoSuchBeanDefinitionException ne) {
      logger.info("未找到bean:{}", bundle.getJobDetail().getJobClass());
    }
    if (job == null) {
      job = super.createJobInstance(bundle);
      // Injects the context's beans into a job class that is not itself a bean.
      autowireCapableBeanFactory.autowireBean(job);
    }
    return job;
  }

  @Override
  public void setApplicationContext(final ApplicationContext context) throws BeansException {
    this.applicationContext = context;
    // Cached once so every created job reuses the same factory.
    this.autowireCapableBeanFactory = context.getAutowireCapableBeanFactory();
  }
}
