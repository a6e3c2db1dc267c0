/*
 * Static shortcuts to the bean factory of the context that SpringContextUtils captured, for code
 * that gets no injection. Each call reads that static context, so a call made before the
 * initializer has run hits a null context and throws NullPointerException.
 */
package org.syratra.boot.calkin.core.utils;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public class SpringBeanUtils {
    /**
     * 获取bean工厂(来自 {@link SpringContextUtils} 保存的容器)
     */
    public static ConfigurableListableBeanFactory getBeanFactory() {
        return SpringContextUtils.getApplicationContext().getBeanFactory();
    }

    /**
     * 按类型获取bean
     */
    public static <T> T getBean(final Class<T> requiredType) {
        return getBeanFactory().getBean(requiredType);
    }

    /**
     * 按名称获取bean
     */
    public static Object getBean(final String name) {
        return getBeanFactory().getBean(name);
    }

    /**
     * 按类型获取bean, 不存在时返回null
     */
    public static <T> T getBeanIfAvailable(final Class<T> requiredType) {
        // getIfAvailable returns null when no bean matches, but still throws when several match
        // and none is primary.
        return getBeanProvider(requiredType).getIfAvailable();
    }

    /**
     * 按名称获取bean, 不存在时返回null
     */
    public static Object getBeanIfAvailable(final String name) {
        // containsBean is checked first so an unknown name gives null instead of
        // NoSuchBeanDefinitionException.
        return getBeanFactory().containsBean(name) ? getBean(name) : null;
    }

    /**
     * 按类型获取 {@link ObjectProvider}
     */
    public static <T> ObjectProvider<T> getBeanProvider(final Class<T> requiredType) {
        return getBeanFactory().getBeanProvider(requiredType);
    }
}
