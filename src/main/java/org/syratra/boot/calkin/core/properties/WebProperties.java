/*
 * Binds settings under the web prefix; web.rest holds the RestTemplate read and connect timeouts
 * as Duration values.
 */
package org.syratra.boot.calkin.core.properties;

import java.time.Duration;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * web 配置属性
 */
@Data
@ConfigurationProperties(prefix = "web")
public class WebProperties {

    //RestTemplate 的配置
    private Rest rest = new Rest();

    /**
     * Static, unlike the nested types in SwaggerProperties, so property binding can create it
     * directly.
     */
    @Data
    public static class Rest {

        //读超时，未配置时使用请求工厂的默认值
        private Duration readTimeout;

        //连接超时，未配置时使用请求工厂的默认值
        private Duration connectTimeout;

    }
}
