/*
 * Runs Flyway through Boot's auto-configuration against in-memory H2, with three BaseJavaMigration
 * subclasses supplied as beans, and checks where each gets its version and description.
 * V1_2__Add_users and R__Add_views pass null to the BaseJavaMigration constructor and follow
 * Flyway's class-name convention for versioned and repeatable migrations. AddRoles instead passes
 * a Version object supplying 1.3 and "Add roles". The expected applied list takes values from the
 * class name when null is passed and from the Version object otherwise.
 */
package org.syratra.boot.calkin.core.flyway;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.sql.Statement;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.migration.Context;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.flyway.FlywayAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class BaseJavaMigrationTest {

    static class V1_2__Add_users extends BaseJavaMigration {
        V1_2__Add_users() {
            // Null means no explicit Version, so the version and description are expected from the
            // class name: 1.2 and "Add users".
            super(null);
        }

        @Override
        public void migrate(final Context context) throws Exception {
            try (Statement statement = context.getConnection().createStatement()) {
                statement.execute("CREATE TABLE users(id INT)");
            }
        }
    }

    static class AddRoles extends BaseJavaMigration {
        AddRoles() {
            // The class name carries no version prefix, so the version and description can only
            // come from this object.
            super(new Version() {
                @Override
                public MigrationVersion getVersion() {
                    return MigrationVersion.fromVersion("1.3");
                }

                @Override
                public String getDescription() {
                    return "Add roles";
                }
            });
        }

        @Override
        public void migrate(final Context context) throws Exception {
            try (Statement statement = context.getConnection().createStatement()) {
                statement.execute("CREATE TABLE roles(id INT)");
            }
        }
    }

    static class R__Add_views extends BaseJavaMigration {
        R__Add_views() {
            super(null);
        }

        @Override
        public void migrate(final Context context) throws Exception {
            try (Statement statement = context.getConnection().createStatement()) {
                // IF NOT EXISTS lets this repeatable migration run again without failing on a
                // table that already exists.
                statement.execute("CREATE TABLE IF NOT EXISTS views(id INT)");
            }
        }
    }

    @Configuration
    static class Migrations {
        @Bean
        V1_2__Add_users addUsers() {
            return new V1_2__Add_users();
        }

        @Bean
        AddRoles addRoles() {
            return new AddRoles();
        }

        @Bean
        R__Add_views addViews() {
            return new R__Add_views();
        }
    }

    @Test
    void migrationsTakeVersionFromNameOrVersion() {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(DataSourceAutoConfiguration.class, FlywayAutoConfiguration.class))
                .withPropertyValues("spring.datasource.url=jdbc:h2:mem:flyway;MODE=MySQL;DB_CLOSE_DELAY=-1",
                        "spring.flyway.check-location=false")
                .withUserConfiguration(Migrations.class)
                .run(context -> assertThat(context.getBean(Flyway.class).info().applied())
                        .extracting(MigrationInfo::getVersion, MigrationInfo::getDescription)
                        .containsExactly(tuple(MigrationVersion.fromVersion("1.2"), "Add users"),
                                tuple(MigrationVersion.fromVersion("1.3"), "Add roles"), tuple(null, "Add views")));
    }
}
