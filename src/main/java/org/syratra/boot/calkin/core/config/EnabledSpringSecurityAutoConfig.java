/*
 * Empty class carrying only a condition on Spring Security's DefaultAuthenticationEventPublisher
 * being on the classpath.
 */
package org.syratra.boot.calkin.core.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;

@ConditionalOnClass(DefaultAuthenticationEventPublisher.class)
public class EnabledSpringSecurityAutoConfig {
}
