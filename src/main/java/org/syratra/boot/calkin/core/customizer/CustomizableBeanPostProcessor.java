/*
 * Runs every Customizer bean that matches a bean marked with Customizable against that bean,
 * before its initialization callbacks. resolve looks for the annotation in the bean definition's
 * metadata, checking the factory method before the class, and falls back to the bean's runtime
 * class. resolveType then chooses the generic type to match: the annotation's type attribute, else
 * a type taken from the definition, else the runtime class. Every lookup goes through the bean
 * factory held by SpringBeanUtils, so that factory must be set before any bean is post-processed.
 * The same bean instance is always returned.
 */
package org.syratra.boot.calkin.core.customizer;

import java.lang.reflect.Method;
import java.util.Map;

import lombok.SneakyThrows;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.AnnotatedGenericBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ScannedGenericBeanDefinition;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.MethodMetadata;
import org.springframework.core.type.classreading.MethodMetadataReadingVisitor;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.syratra.boot.calkin.core.utils.SpringBeanUtils;

public class CustomizableBeanPostProcessor implements BeanPostProcessor {

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // A null result means the bean is returned without any customizer lookup.
        Customizable customizable = resolve(bean, beanName);
        if (customizable != null) {
            Class<?> type = resolveType(customizable, bean, beanName);
            // The provider is keyed on Customizer<type>, so for a type Foo only beans resolvable
            // as Customizer<Foo> match. orderedStream applies them in their Ordered or @Order
            // sequence, and when none match the stream is empty and the bean is left as it is.
            SpringBeanUtils.getBeanFactory().getBeanProvider(ResolvableType.forClassWithGenerics(Customizer.class, type))
                    .orderedStream().map(o -> (Customizer) o).forEach(customizer -> customizer.customize(bean));
        }
        return bean;
    }

    Customizable resolve(Object bean, String beanName) {
        Customizable customizable = null;

        // A bean with no definition under this name skips straight to the class check below.
        if (SpringBeanUtils.getBeanFactory().containsBeanDefinition(beanName)) {
            BeanDefinition beanDefinition = SpringBeanUtils.getBeanFactory().getBeanDefinition(beanName);
            if (beanDefinition instanceof AnnotatedGenericBeanDefinition) {
                AnnotatedGenericBeanDefinition annotatedGenericBeanDefinition = (AnnotatedGenericBeanDefinition) beanDefinition;
                // For these definitions an annotation on the factory method takes precedence over
                // one on the class.
                customizable = resolveWithMetadata(annotatedGenericBeanDefinition.getMetadata(), annotatedGenericBeanDefinition.getFactoryMethodMetadata());
            } else if (beanDefinition instanceof ScannedGenericBeanDefinition) {
                ScannedGenericBeanDefinition scannedGenericBeanDefinition = (ScannedGenericBeanDefinition) beanDefinition;
                customizable = resolveWithMetadata(scannedGenericBeanDefinition.getMetadata(), null);
            } else if (beanDefinition instanceof RootBeanDefinition) {
                RootBeanDefinition rootBeanDefinition = (RootBeanDefinition) beanDefinition;
                // This is null until the factory has resolved the method, in which case the
                // metadata kept as the definition's source is tried instead.
                Method method = rootBeanDefinition.getResolvedFactoryMethod();
                if (method != null) {
                    customizable = AnnotatedElementUtils.findMergedAnnotation(method, Customizable.class);
                } else {
                    if (rootBeanDefinition.getSource() instanceof MethodMetadataReadingVisitor) {
                        MethodMetadataReadingVisitor methodMetadataReadingVisitor = (MethodMetadataReadingVisitor) rootBeanDefinition.getSource();
                        customizable = resolveWithMetadata(null, methodMetadataReadingVisitor);
                    }
                }
            }
        }

        if (customizable == null && bean != null) {
            // findMergedAnnotation also finds Customizable used as a meta-annotation.
            customizable = AnnotatedElementUtils.findMergedAnnotation(bean.getClass(), Customizable.class);
        }

        return customizable;
    }

    @SneakyThrows
    private Class resolveType(Customizable customizable, Object bean, String beanName) {
        // Void.class is the default of both aliased attributes and means no type was given.
        Class type = customizable.type();

        if (Void.class.equals(type)) {
            // The runtime class is the fallback. A factory method's return type, for example an
            // interface, replaces it so that customizers declared for that type match.
            type = bean.getClass();

            if (SpringBeanUtils.getBeanFactory().containsBeanDefinition(beanName)) {
                BeanDefinition beanDefinition = SpringBeanUtils.getBeanFactory().getBeanDefinition(beanName);
                if (beanDefinition instanceof AnnotatedGenericBeanDefinition) {
                    AnnotatedGenericBeanDefinition annotatedGenericBeanDefinition = (AnnotatedGenericBeanDefinition) beanDefinition;

                    MethodMetadata methodMetadata = annotatedGenericBeanDefinition.getFactoryMethodMetadata();
                    if (methodMetadata != null) {
                        // A null class loader makes ClassUtils use its default loader, and
                        // @SneakyThrows rethrows ClassNotFoundException unchecked.
                        type = ClassUtils.forName(methodMetadata.getReturnTypeName(), null);
                    }
                } else if (beanDefinition instanceof RootBeanDefinition) {
                    RootBeanDefinition rootBeanDefinition = (RootBeanDefinition) beanDefinition;

                    Method method = rootBeanDefinition.getResolvedFactoryMethod();
                    if (method != null) {
                        type = method.getReturnType();
                    } else {
                        // The target type is consulted only when no resolved factory method
                        // exists.
                        Class target = rootBeanDefinition.getTargetType();
                        if (target != null) {
                            type = target;
                        } else {
                            if (rootBeanDefinition.getSource() instanceof MethodMetadataReadingVisitor) {
                                MethodMetadataReadingVisitor methodMetadataReadingVisitor = (MethodMetadataReadingVisitor) rootBeanDefinition.getSource();
                                type = ClassUtils.forName(methodMetadataReadingVisitor.getReturnTypeName(), null);
                            }
                        }
                    }
                }
            }
        }

        return type;
    }

    private Customizable resolveWithMetadata(AnnotationMetadata metadata, MethodMetadata factoryMethodMetadata) {
        Map<String, Object> annotationAttributes = null;

        // Factory method attributes are read first; the class metadata is used only when they are
        // null or empty.
        if (factoryMethodMetadata != null) {
            annotationAttributes = factoryMethodMetadata.getAnnotationAttributes(Customizable.class.getName());
        }

        if (metadata != null) {
            if (CollectionUtils.isEmpty(annotationAttributes)) {
                annotationAttributes = metadata.getAnnotationAttributes(Customizable.class.getName());
            }
        }

        if (!CollectionUtils.isEmpty(annotationAttributes)) {
            // Synthesizing the attribute map yields a Customizable usable exactly like one found
            // by reflection, so resolveType can read type() either way.
            return AnnotationUtils.synthesizeAnnotation(annotationAttributes, Customizable.class, null);
        }

        return null;
    }
}
