package org.syratra.boot.calkin.core.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Fork/Join 线程池配置
 */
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

    public boolean isAsyncMode() {
        return this.asyncMode;
    }

    public int getAwaitTerminationSeconds() {
        return this.awaitTerminationSeconds;
    }

    public boolean isCommonPool() {
        return this.commonPool;
    }

    public int getParallelism() {
        return this.parallelism;
    }

    public void setAsyncMode(final boolean asyncMode) {
        this.asyncMode = asyncMode;
    }

    public void setAwaitTerminationSeconds(final int awaitTerminationSeconds) {
        this.awaitTerminationSeconds = awaitTerminationSeconds;
    }

    public void setCommonPool(final boolean commonPool) {
        this.commonPool = commonPool;
    }

    public void setParallelism(final int parallelism) {
        this.parallelism = parallelism;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ForkJoinPoolProperties)) return false;
        final ForkJoinPoolProperties other = (ForkJoinPoolProperties) o;
        if (!other.canEqual(this)) return false;
        if (this.isAsyncMode() != other.isAsyncMode()) return false;
        if (this.getAwaitTerminationSeconds() != other.getAwaitTerminationSeconds()) return false;
        if (this.isCommonPool() != other.isCommonPool()) return false;
        if (this.getParallelism() != other.getParallelism()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ForkJoinPoolProperties;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isAsyncMode() ? 79 : 97);
        result = result * PRIME + this.getAwaitTerminationSeconds();
        result = result * PRIME + (this.isCommonPool() ? 79 : 97);
        result = result * PRIME + this.getParallelism();
        return result;
    }

    @Override
    public String toString() {
        return "ForkJoinPoolProperties(asyncMode=" + this.isAsyncMode() + ", awaitTerminationSeconds=" + this.getAwaitTerminationSeconds() + ", commonPool=" + this.isCommonPool() + ", parallelism=" + this.getParallelism() + ")";
    }
}
