/*
 * Builds MyBatis's SqlSessionFactory and SqlSessionTemplate as primary beans by delegating to a
 * MybatisAutoConfiguration instance. Spring first fills the autowired fields. Then
 * afterPropertiesSet calls create() to build the delegate from them. Only after that can the bean
 * methods use the delegate. The factory bean takes whichever DataSource bean the context resolves,
 * and the template is built from that factory.
 */
package org.syratra.boot.calkin.core.config;

import java.util.List;

import javax.sql.DataSource;

import org.apache.ibatis.mapping.DatabaseIdProvider;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.scripting.LanguageDriver;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.type.TypeHandler;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.boot.autoconfigure.ConfigurationCustomizer;
import org.mybatis.spring.boot.autoconfigure.MybatisAutoConfiguration;
import org.mybatis.spring.boot.autoconfigure.MybatisProperties;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.ResourceLoader;

public abstract class AbstractMybatisConfig implements InitializingBean {

    /**
     * Delegate holding the MyBatis setup; it stays null until afterPropertiesSet runs.
     */
    private MybatisAutoConfiguration mybatisAutoConfiguration;

    @Autowired
    protected MybatisProperties properties;

    @Autowired
    protected ObjectProvider<Interceptor[]> interceptorsProvider;

    @Autowired
    protected ObjectProvider<TypeHandler[]> typeHandlersProvider;

    @Autowired
    protected ObjectProvider<LanguageDriver[]> languageDriversProvider;

    @Autowired
    protected ResourceLoader resourceLoader;

    @Autowired
    protected ObjectProvider<DatabaseIdProvider> databaseIdProvider;

    @Autowired
    protected ObjectProvider<List<ConfigurationCustomizer>> configurationCustomizersProvider;

    /**
     * The arguments are ignored, because the instance relies on the autowired fields, which are
     * injected after construction either way.
     */
    @Deprecated
    public AbstractMybatisConfig(
            MybatisProperties properties,
            ObjectProvider<Interceptor[]> interceptorsProvider,
            ResourceLoader resourceLoader,
            ObjectProvider<DatabaseIdProvider> databaseIdProvider,
            ObjectProvider<List<ConfigurationCustomizer>> configurationCustomizersProvider) {
        // do nothing
    }

    public AbstractMybatisConfig() {
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        mybatisAutoConfiguration = create();
    }

    /**
     * Overridable so subclasses can build the delegate differently. It reads the injected fields,
     * so it must run only after injection is complete.
     */
    protected MybatisAutoConfiguration create() {
        return new MybatisAutoConfiguration(properties,
                interceptorsProvider,
                typeHandlersProvider,
                languageDriversProvider,
                resourceLoader,
                databaseIdProvider,
                configurationCustomizersProvider);
    }

    /**
     * Primary makes this factory the one injected when several SqlSessionFactory beans exist.
     */
    @Primary
    @Bean
    public SqlSessionFactory sqlSessionFactory(DataSource dataSource) throws Exception {
        return mybatisAutoConfiguration.sqlSessionFactory(dataSource);
    }

    @Primary
    @Bean
    public SqlSessionTemplate sqlSessionTemplate(final SqlSessionFactory sqlSessionFactory) {
        return mybatisAutoConfiguration.sqlSessionTemplate(sqlSessionFactory);
    }

}
