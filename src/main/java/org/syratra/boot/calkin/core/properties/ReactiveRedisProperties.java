package org.syratra.boot.calkin.core.properties;

import javax.validation.constraints.NotNull;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * <p>
 *   响应式Redis的属性
 */
@Data
@Validated
@ConfigurationProperties(prefix = "reactive.redis")
public class ReactiveRedisProperties {

    //默认不共享本地连接
    private boolean shareNativeConnection = false;

    //I/O线程池
    @NotNull
    private Integer ioThreadPoolSize = 20;

    //计算线程池
    @NotNull
    private Integer computationThreadPoolSize = 20;

}
