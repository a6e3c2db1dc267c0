package org.syratra.boot.calkin.core.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Fork/Join 线程池配置
 */
@Data
@ConfigurationProperties("web.fork-join-pool")
public class ForkJoinPoolProperties {
    /**
     * true：以异步方式执行forkJoin任务
     * <br>
     * 建议值false
     */
    private boolean asyncMode = false;
    /**
     * 等待多少秒后强制终止当前线程任务
     */
    private int awaitTerminationSeconds = 0;
    /**
     * 使用jdk默认的公共线程池
     */
    private boolean commonPool = false;
    /**
     * 线程个数
     */
    private int parallelism = 20;
}
