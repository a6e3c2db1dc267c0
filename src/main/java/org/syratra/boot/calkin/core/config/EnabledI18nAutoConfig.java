/*
 * Empty configuration marked deprecated, active only in web applications.
 */
package org.syratra.boot.calkin.core.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnWebApplication
@Deprecated
public class EnabledI18nAutoConfig {
}
