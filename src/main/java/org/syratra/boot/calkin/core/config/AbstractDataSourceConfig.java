/*
 * Builds the primary DataSource bean from Spring Boot's DataSourceProperties, with construction
 * split into an overridable method.
 */
package org.syratra.boot.calkin.core.config;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

public class AbstractDataSourceConfig {

    /**
     * Subclasses may override this hook to change how the DataSource is built, since the bean
     * method always delegates here.
     */
    protected DataSource createDataSource(DataSourceProperties dataSourceProperties) {
        return dataSourceProperties.initializeDataSourceBuilder().build();
    }

    @Primary
    @Bean
    public DataSource dataSource(DataSourceProperties dataSourceProperties) {
        return createDataSource(dataSourceProperties);
    }

}
