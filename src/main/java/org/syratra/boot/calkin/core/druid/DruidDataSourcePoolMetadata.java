/*
 * Adapts a Druid connection pool to Spring Boot's pool metadata contract, so generic pool metrics
 * read Druid's own figures: connections currently in use, maxActive as the upper bound and minIdle
 * as the lower bound.
 */
package org.syratra.boot.calkin.core.druid;

import com.alibaba.druid.pool.DruidDataSource;

import org.springframework.boot.jdbc.metadata.AbstractDataSourcePoolMetadata;

@Deprecated
public class DruidDataSourcePoolMetadata extends AbstractDataSourcePoolMetadata<DruidDataSource> {

    public DruidDataSourcePoolMetadata(DruidDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public Integer getActive() {
        return this.getDataSource().getActiveCount();
    }

    @Override
    public Integer getMax() {
        return this.getDataSource().getMaxActive();
    }

    @Override
    public Integer getMin() {
        return this.getDataSource().getMinIdle();
    }

    @Override
    public String getValidationQuery() {
        return this.getDataSource().getValidationQuery();
    }

    @Override
    public Boolean getDefaultAutoCommit() {
        return this.getDataSource().isDefaultAutoCommit();
    }
}
