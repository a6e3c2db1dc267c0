/*
 * Base for Flyway Java migrations that gets its version and description either from a supplied
 * Version object or, when none is given, by parsing the subclass's simple class name. The
 * constructor fills both fields once, and the getters only read them. getVersion rejects a missing
 * version unless the class name starts with "R". Unless a subclass overrides them, every migration
 * reports no checksum, is not an undo, and runs inside a transaction.
 */
package org.syratra.boot.calkin.core.flyway;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.migration.JavaMigration;
import org.flywaydb.core.internal.resolver.MigrationInfoHelper;
import org.flywaydb.core.internal.util.Pair;

/**
 * 基于java的DB迁移
 */
public abstract class BaseJavaMigration implements JavaMigration {

    /**
     * 迁移编号
     */
    protected MigrationVersion version;

    /**
     * 迁移描述
     */
    protected String description;

    /**
     * 基于指定迁移编号的迁移
     * 
     * @param versionInfo 迁移编号版本
     */
    public BaseJavaMigration(Version versionInfo) {
        // With no Version object, only the concrete subclass's simple name can supply the version,
        // so that name must follow the V/R naming pattern.
        if (versionInfo == null) { // 根据命名规则，找出迁移编号
            String shortName = this.getClass().getSimpleName();
            boolean repeatable = shortName.startsWith("R");
            // A name that starts with neither "V" nor "R" leaves both fields null, so getVersion
            // throws later rather than failing here.
            if (shortName.startsWith("V") || repeatable) {
                String prefix = shortName.substring(0, 1);
                // The name is split on "__": V1_2__Add_user yields version 1.2 and description
                // "Add user". The single empty suffix is used because a class name has no file
                // extension to strip.
                Pair<MigrationVersion, String> info = MigrationInfoHelper.extractVersionAndDescription(shortName, prefix,
                        "__", new String[] { "" }, repeatable);
                this.version = info.getLeft();
                this.description = info.getRight();
            }
        } else {
            this.version = versionInfo.getVersion();
            this.description = versionInfo.getDescription();
        }
    }

    /**
     * @see org.flywaydb.core.api.migration.JavaMigration#getVersion()
     */
    public MigrationVersion getVersion() {
        // 可重复迁移(R前缀)的迁移编号为null
        if (this.version == null && !this.getClass().getSimpleName().startsWith("R")) {
            // Only non-repeatable classes reach this, so a V-class whose version could not be
            // resolved fails when Flyway asks for its version.
            throw new FlywayException("version == null");
        }
        return this.version;
    }

    /**
     * @see org.flywaydb.core.api.migration.JavaMigration#getDescription()
     */
    public String getDescription() {
        // A null description is reported as an empty string.
        return this.description == null ? "" : this.description;
    }

    /**
     * @see org.flywaydb.core.api.migration.JavaMigration#getChecksum()
     */
    public Integer getChecksum() {
        return null;
    }

    /**
     * @see org.flywaydb.core.api.migration.JavaMigration#isUndo()
     */
    public boolean isUndo() {
        return false;
    }

    /**
     * @see org.flywaydb.core.api.migration.JavaMigration#canExecuteInTransaction()
     */
    public boolean canExecuteInTransaction() {
        return true;
    }

}
