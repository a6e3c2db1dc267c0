/*
 * Checks that the fork-join pool bean takes its parallelism and async mode from the
 * web.fork-join-pool properties.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.ForkJoinPool;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class DefaultForkJoinPoolAutoConfigurationTest {

    @Test
    void forkJoinPoolTakesWebForkJoinPoolProperties() {
        // Only this auto-configuration is loaded, so the pool found must come from it.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(DefaultForkJoinPoolAutoConfiguration.class))
                .withPropertyValues("web.fork-join-pool.parallelism=3", "web.fork-join-pool.async-mode=true")
                .run(context -> {
                    ForkJoinPool pool = context.getBean(ForkJoinPool.class);
                    assertThat(pool.getParallelism()).isEqualTo(3);
                    assertThat(pool.getAsyncMode()).isTrue();
                    // Stops the pool's worker threads once the assertions are done.
                    pool.shutdown();
                });
    }
}
