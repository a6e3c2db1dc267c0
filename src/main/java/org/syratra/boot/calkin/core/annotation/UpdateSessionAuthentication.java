package org.syratra.boot.calkin.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * 处于session中的Authentication信息的更新需要手动处理 如何更新,使用该注解 注意:该注解应用在拥有session的业务层
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface UpdateSessionAuthentication {

  /**
   * 要设置的authentication对应的userName
   *
   * @see #username()
   */
  @AliasFor("username")
  String value() default "";

  /**
   * 要设置的authentication对应的userName
   *
   * @see #value()
   */
  @AliasFor("value")
  String username() default "";

  /**
   * 是否重设session的id
   */
  boolean changeSessionId() default false;
}
