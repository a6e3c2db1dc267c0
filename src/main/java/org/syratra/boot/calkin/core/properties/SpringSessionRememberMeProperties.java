package org.syratra.boot.calkin.core.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>
 *   自动登录配置属性
 *
 */
@Data
@ConfigurationProperties(prefix = "spring.extend.security.remember-me")
public class SpringSessionRememberMeProperties {

    //是否用户总是都使用免登录
    private Boolean alwaysRemember = false;

    //记忆我的参数名称
    private String rememberMeParameterName = "rememberMe";

    //有效时间，单位秒(默认30天)
    private Integer validitySeconds = (60 * 60 * 24) * 30;

}
