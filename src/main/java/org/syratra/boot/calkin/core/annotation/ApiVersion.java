package org.syratra.boot.calkin.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.syratra.boot.calkin.core.enums.MatchMode;

/**
 * api版本标记
 *
 * @deprecated
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Deprecated
public @interface ApiVersion {

  /**
   * api版本号
   *
   * @return api版本号
   */
  @AliasFor("version")
  String[] value() default {};

  /**
   * api版本号
   *
   * @return api版本号
   */
  @AliasFor("value")
  String[] version() default {};

  /**
   * 配置版本匹配的模式 {@link MatchMode}
   */
  MatchMode matchMode() default MatchMode.PARAM;

  /**
   * 请求中参数名称
   */
  String paramName() default "v";
}
