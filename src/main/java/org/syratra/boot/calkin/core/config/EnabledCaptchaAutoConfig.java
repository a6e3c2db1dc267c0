/*
 * Empty configuration, active only when the kaptcha DefaultKaptcha class is on the classpath.
 */
package org.syratra.boot.calkin.core.config;

import com.google.code.kaptcha.impl.DefaultKaptcha;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(DefaultKaptcha.class)
public class EnabledCaptchaAutoConfig {
}
