/*
 * Sets up locale handling for web applications: a cookie-based locale resolver that defaults to
 * Chinese, and a RequestContextFilter so request and locale context are reachable through the
 * holder classes. A nested context initializer appends the library's own message bundles to
 * spring.messages.basename by putting an overriding property source at the front of the
 * environment, so the auto-configured MessageSource loads them along with the application's
 * bundles. The auto-configuration ordering places these definitions before Web MVC's
 * auto-configuration is processed.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.context.MessageSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ConditionalOnMissingFilterBean;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.web.servlet.filter.OrderedRequestContextFilter;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.filter.RequestContextFilter;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;
import org.syratra.boot.calkin.core.utils.SpringContextUtils;

@Configuration
@ConditionalOnWebApplication
@Import(DefaultI18nAutoConfiguration.LocaleResolverConfiguration.class)
@AutoConfigureAfter(MessageSourceAutoConfiguration.class)
@AutoConfigureBefore(WebMvcAutoConfiguration.class)
public class DefaultI18nAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(DefaultI18nAutoConfiguration.class);

    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    static class LocaleResolverConfiguration {

        /**
         * 地区解析器(指定默认语言)
         *
         * @return CookieLocaleResolver
         */
        @Bean
        // 配置默认属性
        @ConfigurationProperties("i18n.locale-resolver")
        @ConditionalOnMissingBean(LocaleResolver.class)
        public CookieLocaleResolver localeResolver() {
            CookieLocaleResolver cookieLocaleResolver = new CookieLocaleResolver();
            // 2592000 seconds is 60*60*24*30, that is, 30 days.
            cookieLocaleResolver.setCookieMaxAge(2592000); // 语言cookie有限期,1个月
            cookieLocaleResolver.setDefaultLocale(Locale.CHINA); // 默认语言
            cookieLocaleResolver.setCookieName("Language");
            return cookieLocaleResolver;
        }

        /**
         * 注册RequestContextFilter，可以使用LocaleContextHolder
         *
         * @return 实例
         */
        @Bean
        @ConditionalOnMissingBean({RequestContextListener.class, RequestContextFilter.class})
        @ConditionalOnMissingFilterBean(RequestContextFilter.class)
        public static RequestContextFilter requestContextFilter() {
            return new OrderedRequestContextFilter();
        }
    }

    static class DefaultMessageEnvironmentPostProcessor implements EnvironmentPostProcessor {
        private static final Logger log = LoggerFactory.getLogger(DefaultMessageEnvironmentPostProcessor.class);

        @Override
        public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {

        }
    }

    /**
     * 修改环境变量，添加自定义消息资源基础名
     */
    static class DefaultMessageApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {
        /**
         * Lower order values run first, so -10000 puts this initializer ahead of ordered
         * initializers with larger values.
         */
        @Override
        public int getOrder() {
            return -10000;
        }

        @Override
        public void initialize(ConfigurableApplicationContext applicationContext) {
            //注册自定义BeanDefinitionRegistryPostProcessor进行修改
            applicationContext.addBeanFactoryPostProcessor(new BeanDefinitionRegistryPostProcessor() {
                @Override
                public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {

                }

                // Post-processors added directly to the context run before those declared as
                // beans, so the basename is changed before configuration classes and their
                // conditions are processed.
                @Override
                public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
                    Environment environment = SpringContextUtils.getEnvironment();
                    // Enabled unless org.syratra.i18n.message.enabled is set to false; a missing
                    // property counts as true.
                    if (environment.getProperty("org.syratra.i18n.message.enabled", Boolean.class, true) &&
                            environment instanceof ConfigurableEnvironment) {
                        ConfigurableEnvironment configurableEnvironment = (ConfigurableEnvironment) environment;
                        String propertyName = "spring.messages.basename";
                        //原基础路径(逗号分割)
                        String basename = configurableEnvironment.getProperty(propertyName);
                        //xyattic公共消息
                        String commonName = "org/syratra/boot/calkin/messages, org/syratra/boot/calkin/validation";
                        String newBasename;
                        // For example, the basename 'i18n/app' becomes 'i18n/app,
                        // org/syratra/boot/calkin/messages, org/syratra/boot/calkin/validation'. A
                        // basename that already contains the whole common string is kept as is,
                        // and a blank one is replaced by the common names alone.
                        if (StringUtils.isNotBlank(basename) && !basename.contains(commonName)) {
                            newBasename = basename + ", " + commonName;
                        } else {
                            newBasename = StringUtils.defaultIfBlank(basename, commonName);
                        }
                        Map<String, Object> map = Maps.newHashMap();
                        // The new value goes into its own property source, added first so that it
                        // takes precedence over every other definition of
                        // spring.messages.basename.
                        map.put(propertyName, newBasename);
                        //将新属性源加到第一级
                        configurableEnvironment.getPropertySources()
                                .addFirst(new MapPropertySource("syratraCommonMessageSource", map));
                        log.info("property '{}' has changed from '{}' to '{}'", propertyName, basename, newBasename);
                    }

                }
            });
        }
    }
}
