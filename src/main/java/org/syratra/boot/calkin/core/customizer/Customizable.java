package org.syratra.boot.calkin.core.customizer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Customizable {

    /**
     * Alias for the {@link #type()} attribute
     * @return the type
     */
    @AliasFor("type")
    Class value() default Void.class;

    /**
     * Alias for the {@link #value()} attribute.
     * @return the java type
     */
    @AliasFor("value")
    Class type() default Void.class;
}
