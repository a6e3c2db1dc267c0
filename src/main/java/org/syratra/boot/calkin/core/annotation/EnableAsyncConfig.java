package org.syratra.boot.calkin.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.syratra.boot.calkin.core.config.EnabledAsyncAutoConfig;

/**
 * 启用异步功能
 */

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import({EnabledAsyncAutoConfig.class})
public @interface EnableAsyncConfig {

}
