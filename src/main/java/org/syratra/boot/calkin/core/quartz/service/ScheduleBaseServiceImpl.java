package org.syratra.boot.calkin.core.quartz.service;

import org.syratra.boot.calkin.core.service.BaseServiceImpl;

public abstract class ScheduleBaseServiceImpl<T, ID> extends BaseServiceImpl<T, ID> {

    @Override
    protected String sqlSessionFactoryName() {
        return "quartzSqlSessionFactory";
    }

    @Override
    protected String transactionManagerName() {
        return "quartzTransactionManager";
    }
}
