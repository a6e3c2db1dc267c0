/*
 * Annotation for a configuration class that switches on Swagger documentation: it imports
 * DefaultSwaggerConfig and EnabledSwaggerAutoConfig and, through the EnableSwagger2WebFlux
 * meta-annotation, the WebFlux documentation configuration as well. Its attributes hold the
 * package expressions to scan, the group name and a nested ApiInfo, which itself nests a Contact.
 * Every attribute has a default, so the bare annotation is valid. Because it is @Inherited,
 * subclasses of an annotated configuration class are treated as annotated too.
 */
package org.syratra.boot.calkin.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.syratra.boot.calkin.core.config.DefaultSwaggerConfig;
import org.syratra.boot.calkin.core.config.EnabledSwaggerAutoConfig;

/**
 * 注解 在配置类上使用以启用swagger
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@EnableSwagger2WebFlux
@Import({DefaultSwaggerConfig.class, EnabledSwaggerAutoConfig.class})
public @interface EnableSwaggerConfig {

  /**
   * 以表达式的形式，用以引入需要扫描以在swagger显示的包 可参考 RequestHandlerSelectors 类
   */
  String[] basePackages() default {};

  /**
   * 分组名，swagger切换组的站点
   */
  String groupName() default "";

  /**
   * 显示一个ApiInfo,在swagger的各个ApiListing顶部
   *
   * @see ApiInfo
   */
  ApiInfo apiInfo() default @ApiInfo;

  // Nested in an annotation type, so it is implicitly public and static. Only the version, terms,
  // license and license URL have non-empty defaults; the title and description default to empty
  // strings.
  @Target(ElementType.TYPE)
  @Retention(RetentionPolicy.RUNTIME)
  @Documented
  @Inherited
  @interface ApiInfo {

    /**
     * ApiInfo 的 title
     */
    String title() default "";

    /**
     * ApiInfo 的 description
     */
    String description() default "";

    /**
     * ApiInfo 的 version
     */
    String version() default "0.1";

    /**
     * ApiInfo 的 termsOfServiceUrl
     */
    String termsOfServiceUrl() default "NO terms of service";

    /**
     * ApiInfo 的 contact
     */
    Contact contact() default @Contact;

    /**
     * ApiInfo 的 licence
     */
    String license() default "The Apache License, Version 2.0";

    /**
     * ApiInfo 的 licenceUrl
     */
    String licenseUrl() default "http://www.apache.org/licenses/LICENSE-2.0.html";

  }

  // Used only as the value of ApiInfo.contact. Unlike ApiInfo it declares no @Target or @Retention
  // of its own.
  @interface Contact {

    /**
     * 提供文档的作者
     */
    String name() default "example-author";

    /**
     * 提供文档的作者主页
     */
    String url() default "";

    /**
     * 提供文档的作者邮箱
     */
    String email() default "author@mail.example";
  }
}
