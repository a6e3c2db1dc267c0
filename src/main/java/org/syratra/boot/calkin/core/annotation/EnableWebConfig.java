package org.syratra.boot.calkin.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.syratra.boot.calkin.core.config.EnabledRestAutoConfig;
import org.syratra.boot.calkin.core.config.EnabledWebAutoConfig;

/**
 * 启用web配置,在配置类上使用该注解即可
 */

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import({EnabledWebAutoConfig.class, EnabledRestAutoConfig.class})
public @interface EnableWebConfig {

}
