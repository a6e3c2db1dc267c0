/*
 * Empty configuration class with no conditions, beans or imports.
 */
package org.syratra.boot.calkin.core.config;

import org.springframework.context.annotation.Configuration;

@Configuration
public class EnabledSpringSessionAutoConfig {
}
