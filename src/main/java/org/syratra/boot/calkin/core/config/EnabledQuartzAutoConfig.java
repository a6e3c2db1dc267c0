/*
 * Empty configuration, active only when Quartz's QuartzScheduler class is on the classpath.
 */
package org.syratra.boot.calkin.core.config;

import org.quartz.core.QuartzScheduler;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(QuartzScheduler.class)
public class EnabledQuartzAutoConfig {
}
