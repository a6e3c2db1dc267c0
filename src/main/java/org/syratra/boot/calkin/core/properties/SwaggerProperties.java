/*
 * Binds properties under the swagger prefix into a tree of settings for the default group. The
 * tree holds the packages to scan, the group name, and API info with contact details.
 */
package org.syratra.boot.calkin.core.properties;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * swagger 配置属性
 * <p>
 * 内部类均非静态: 以 {@code swaggerProperties.new SwaggerInfo()} 创建.
 * 各分组的配置 swagger.swagger-infos.&lt;分组名&gt; 由 DefaultSwaggerConfig 自行绑定,
 * 属性绑定无法创建非静态内部类的实例, 故此处不声明该Map
 */
@Data
@ConfigurationProperties(prefix = "swagger")
public class SwaggerProperties {

    //默认分组的配置
    private SwaggerInfo defaultSwaggerInfo = new SwaggerInfo();

    @Data
    public class SwaggerInfo {

        //需要扫描的包
        private List<String> basePackages;

        //分组名
        private String groupName;

        /**
         * Created eagerly so that binding under swagger.default-swagger-info.api-info has an
         * object to fill, and getters return an empty object rather than null when nothing is set.
         */
        private ApiInfo apiInfo = new ApiInfo();

        @Data
        public class ApiInfo {

            private String title;

            private String description;

            private String version;

            private String termsOfServiceUrl;

            private String license;

            private String licenseUrl;

            /**
             * Created eagerly as well, so getContact never returns null by default and the contact
             * keys bind into an existing instance.
             */
            private Contact contact = new Contact();

            @Data
            public class Contact {

                //作者
                private String name;

                //作者主页
                private String url;

                //作者邮箱
                private String email;

            }
        }
    }
}
