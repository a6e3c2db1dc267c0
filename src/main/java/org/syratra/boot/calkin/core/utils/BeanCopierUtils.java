/*
 * Creates a new instance of a target class and copies matching bean properties from a source
 * object into it.
 */
package org.syratra.boot.calkin.core.utils;

import org.springframework.beans.BeanUtils;

public class BeanCopierUtils {
    /**
     * 创建目标类型实例, 并复制源对象的同名属性
     */
    public static <T> T copyProperties(final Object source, final Class<T> targetClass) {
        // instantiateClass uses the target's no-argument constructor.
        final T target = BeanUtils.instantiateClass(targetClass);
        BeanUtils.copyProperties(source, target);
        return target;
    }
}
