/*
 * Registers two bean post processors, each only when no bean of that exact name is already
 * defined, so an application can replace either one by declaring its own bean under the same name.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.syratra.boot.calkin.core.customizer.CustomizableBeanPostProcessor;
import org.syratra.boot.calkin.core.customizer.CustomizerBeanPostProcessor;

@Configuration
public class CustomizerAutoConfiguration {

    /**
     * The condition matches by bean name, not by type, so a replacement registered under another
     * name leaves this one in place too.
     */
    @Bean
    @ConditionalOnMissingBean(name = "customizableBeanPostProcessor")
    public CustomizableBeanPostProcessor customizableBeanPostProcessor() {
        return new CustomizableBeanPostProcessor();
    }

    @Bean
    @ConditionalOnMissingBean(name = "customizerBeanPostProcessor")
    public CustomizerBeanPostProcessor customizerBeanPostProcessor() {
        return new CustomizerBeanPostProcessor();
    }

}
