/*
 * Base for the scheduler's services that points the inherited service logic at the quartz MyBatis
 * session factory and transaction manager by returning their configured names.
 */
package org.syratra.boot.calkin.core.quartz.service;

import org.syratra.boot.calkin.core.config.DefaultQuartzMybatisConfig;
import org.syratra.boot.calkin.core.service.BaseServiceImpl;

public abstract class ScheduleBaseServiceImpl<T, ID> extends BaseServiceImpl<T, ID> {

    @Override
    protected String sqlSessionFactoryName() {
        return DefaultQuartzMybatisConfig.QUARTZ_SQL_SESSION_FACTORY_NAME;
    }

    @Override
    protected String transactionManagerName() {
        return DefaultQuartzMybatisConfig.QUARTZ_TRANSACTION_MANAGER_NAME;
    }
}
