/*
 * Defines what a Java-based Flyway database migration reports: its version number and a
 * description that implementations may leave empty.
 */
package org.syratra.boot.calkin.core.flyway;

import org.flywaydb.core.api.MigrationVersion;

/**
 * 基于Java的db迁移版本定义
 */
public interface Version {

    /**
     * db迁移编号
     * 
     * @see org.flywaydb.core.api.migration.JavaMigration#getVersion()
     */
    MigrationVersion getVersion();

    /**
     * db迁移描述
     */
    default String getDescription() {
        return "";
    }
}
