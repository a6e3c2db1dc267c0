/*
 * Builds a separate MyBatis stack for the scheduler's mapper package: a transaction manager, a
 * session factory loaded from the quartz/mappers XML files on the classpath, and a session
 * template that the mapper scan is bound to by name. All three use one data source chosen in the
 * constructor. A bean marked @QuartzDataSource is preferred, and otherwise the application's
 * single DataSource is used. The configuration is active only when the Quartz and tk.mybatis
 * classes are present and exactly one DataSource candidate exists.
 */
package org.syratra.boot.calkin.core.config;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.quartz.core.QuartzScheduler;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnSingleCandidate;
import org.springframework.boot.autoconfigure.quartz.QuartzDataSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

import tk.mybatis.spring.annotation.MapperScan;

/**
 * 定时任务框架的mybatis配置
 */
@Configuration
@ConditionalOnClass({QuartzScheduler.class, MapperScan.class})
@MapperScan(value = "org.syratra.boot.calkin.core.quartz.mapper",
        sqlSessionTemplateRef = DefaultQuartzMybatisConfig.QUARTZ_SQL_SESSION_TEMPLATE_NAME)
@ConditionalOnSingleCandidate(DataSource.class)
public class DefaultQuartzMybatisConfig {
    public static final String QUARTZ_TRANSACTION_MANAGER_NAME = "quartzTransactionManager";
    public static final String QUARTZ_SQL_SESSION_FACTORY_NAME = "quartzSqlSessionFactory";
    public static final String QUARTZ_SQL_SESSION_TEMPLATE_NAME = "quartzSqlSessionTemplate";

    // Resolved once at construction and shared by every bean method, so transactions and sessions
    // run against the same pool.
    private DataSource quartzDataSource;

    public DefaultQuartzMybatisConfig(final DataSource dataSource,
                                      @QuartzDataSource final ObjectProvider<DataSource> quartzDataSource) {
        // The supplier is used only when no @QuartzDataSource bean exists; an app with one plain
        // DataSource therefore gets that same pool here.
        this.quartzDataSource = quartzDataSource.getIfAvailable(() -> dataSource);
    }

    // Each bean is skipped when a bean of the same name already exists, so an application can
    // replace one piece and keep the others.
    @Bean(name = QUARTZ_TRANSACTION_MANAGER_NAME)
    @ConditionalOnMissingBean(name = QUARTZ_TRANSACTION_MANAGER_NAME)
    public DataSourceTransactionManager transactionManager() {
        return new DataSourceTransactionManager(this.quartzDataSource);
    }

    @Bean(name = QUARTZ_SQL_SESSION_FACTORY_NAME)
    @ConditionalOnMissingBean(name = QUARTZ_SQL_SESSION_FACTORY_NAME)
    public SqlSessionFactory sqlSessionFactory(@Value("classpath*:quartz/mappers/*.xml") final Resource[] mappers) throws Exception {
        final SqlSessionFactoryBean factoryBean = new SqlSessionFactoryBean();
        factoryBean.setDataSource(this.quartzDataSource);
        factoryBean.setMapperLocations(mappers);
        // getObject builds the factory right away, because this method returns the
        // SqlSessionFactory itself rather than the factory bean.
        return factoryBean.getObject();
    }

    @Bean(name = QUARTZ_SQL_SESSION_TEMPLATE_NAME)
    @ConditionalOnMissingBean(name = QUARTZ_SQL_SESSION_TEMPLATE_NAME)
    public SqlSessionTemplate sqlSessionTemplate(@Qualifier(QUARTZ_SQL_SESSION_FACTORY_NAME) final SqlSessionFactory sqlSessionFactory) throws Exception {
        return new SqlSessionTemplate(sqlSessionFactory);
    }

}
