/*
 * Runs a Druid pool over in-memory H2 under Micrometer's metrics auto-configuration and checks
 * that pool statistics reach the meter registry by two routes. DruidMeterBinder publishes
 * druid.database.* gauges tagged with a database name. Boot's jdbc.connections.* gauges are fed
 * through a DataSourcePoolMetadataProvider that wraps DruidDataSource in
 * DruidDataSourcePoolMetadata. The test borrows one connection, runs two statements while still
 * holding it, and then reads the gauges.
 */
package org.syratra.boot.calkin.core.druid;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.druid.pool.DruidDataSource;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.autoconfigure.metrics.MetricsAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.metrics.export.simple.SimpleMetricsExportAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.metrics.jdbc.DataSourcePoolMetricsAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadataProvider;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class DruidMeterBinderTest {

    @Configuration
    static class App {
        /**
         * init and close tie the pool's lifecycle to the context, so the pool is started before
         * any connection is borrowed and shut down along with the context.
         */
        @Bean(initMethod = "init", destroyMethod = "close")
        DruidDataSource dataSource() {
            DruidDataSource dataSource = new DruidDataSource();
            // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
            // closes.
            dataSource.setUrl("jdbc:h2:mem:druid;MODE=MySQL;DB_CLOSE_DELAY=-1");
            // This limit of 5 is the value the jdbc.connections.max gauge is expected to report.
            dataSource.setMaxActive(5);
            return dataSource;
        }

        @Bean
        MeterBinder druidMeterBinder(final DataSource dataSource) {
            // The second argument becomes the value of the database tag, which is checked as "h2"
            // below.
            return new DruidMeterBinder(dataSource, "h2");
        }

        @Bean
        DataSourcePoolMetadataProvider druidPoolMetadataProvider() {
            // Returns null for any datasource that is not a DruidDataSource, meaning this provider
            // offers no metadata for it.
            return dataSource -> dataSource instanceof DruidDataSource ? new DruidDataSourcePoolMetadata((DruidDataSource) dataSource) : null;
        }
    }

    @Test
    void publishesDruidStatistics() {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(MetricsAutoConfiguration.class,
                        SimpleMetricsExportAutoConfiguration.class, DataSourcePoolMetricsAutoConfiguration.class))
                .withUserConfiguration(App.class)
                .run(context -> {
                    // The connection stays open until the try block ends, which is why activeCount
                    // and jdbc.connections.active both read 1 when asserted.
                    try (Connection connection = context.getBean(DataSource.class).getConnection();
                         Statement statement = connection.createStatement()) {
                        statement.execute("SELECT 1");
                        statement.execute("SELECT 2");
                        MeterRegistry registry = context.getBean(MeterRegistry.class);
                        // Only this lookup filters by the database tag; the later ones match by
                        // meter name alone.
                        assertThat(registry.get("druid.database.activeCount").tag("database", "h2").gauge().value()).isEqualTo(1);
                        // Two execute calls give executeCount 2, while connectCount 1 reflects the
                        // single borrowed connection.
                        assertThat(registry.get("druid.database.executeCount").gauge().value()).isEqualTo(2);
                        assertThat(registry.get("druid.database.connectCount").gauge().value()).isEqualTo(1);
                        assertThat(registry.get("jdbc.connections.active").gauge().value()).isEqualTo(1);
                        assertThat(registry.get("jdbc.connections.max").gauge().value()).isEqualTo(5);
                    }
                });
    }
}
