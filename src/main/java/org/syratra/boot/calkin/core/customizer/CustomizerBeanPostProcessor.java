/*
 * After each bean is initialized, this finds every Customizer bean whose generic type matches the
 * bean's class, a superclass or an interface, and applies them to the bean in one sorted order.
 * The hierarchy walk produces the set of types, and the bean factory gives one provider per type.
 * The combined list is sorted before any customizer runs. Until setBeanFactory has been called,
 * every bean passes through unchanged.
 */
package org.syratra.boot.calkin.core.customizer;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class CustomizerBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware {

    /**
     * Filled in by the container through setBeanFactory; while it is null,
     * postProcessAfterInitialization does nothing.
     */
    private BeanFactory beanFactory;

    @Override
    @SuppressWarnings("unchecked")
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (beanFactory != null) {
            // @Customizable 的bean由 CustomizableBeanPostProcessor 定制, 此处不再重复
            if (!(bean instanceof Customizer) && new CustomizableBeanPostProcessor().resolve(bean, beanName) == null) {
                List<Customizer<Object>> customizers = Lists.newArrayList();
                // There is one provider query per type: for class Foo extends Bar implements Baz,
                // the queried types are Customizer<Foo>, Customizer<Baz> and Customizer<Bar>. The
                // list keeps duplicates, so a bean returned for two of these types is applied
                // twice.
                getAllInterfacesAndSupperForClassAsSet(bean.getClass())
                        .forEach(aClass -> customizers.addAll((Collection) beanFactory.getBeanProvider(ResolvableType.forClassWithGenerics(Customizer.class, aClass))
                                .stream()
                                .collect(Collectors.toList())));
                // Order from Ordered, @Order or @Priority applies across all types at once. The
                // sort is stable, so customizers with equal order keep hierarchy order, with the
                // subclass first.
                AnnotationAwareOrderComparator.sort(customizers);
                customizers.forEach(customizer -> customizer.customize(bean));
            }
        }

        return bean;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }


    /**
     * Walks superclasses from clazz upward and recurses into each visible interface, so
     * superinterfaces are included. The LinkedHashSet drops repeats and keeps discovery order.
     */
    private Set<Class<?>> getAllInterfacesAndSupperForClassAsSet(Class<?> clazz, @Nullable ClassLoader classLoader) {
        Assert.notNull(clazz, "Class must not be null");
        Set<Class<?>> interfaces = new LinkedHashSet<>();

        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            interfaces.add(current);
            Class<?>[] ifcs = current.getInterfaces();

            for (Class<?> ifc : ifcs) {
                // With the null loader passed by the one-argument overload, every interface passes
                // this check.
                if (ClassUtils.isVisible(ifc, classLoader)) {
                    interfaces.addAll(getAllInterfacesAndSupperForClassAsSet(ifc, classLoader));
                }
            }
        }

        // Removing Object means no Customizer<Object> lookup is made for every bean.
        interfaces.remove(Object.class);

        return interfaces;
    }

    private Set<Class<?>> getAllInterfacesAndSupperForClassAsSet(Class<?> clazz) {
        return getAllInterfacesAndSupperForClassAsSet(clazz, null);
    }
}
