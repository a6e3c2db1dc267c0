/*
 * Turns on Spring's @Async method handling, applied only when the EnableAsync annotation class is
 * on the classpath.
 */
package org.syratra.boot.calkin.core.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@EnableAsync
@ConditionalOnClass(EnableAsync.class)
public class EnabledAsyncAutoConfig {
}
