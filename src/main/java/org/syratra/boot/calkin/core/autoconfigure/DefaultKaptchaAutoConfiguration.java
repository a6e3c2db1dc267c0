/*
 * When the Kaptcha library is on the classpath and an EnabledCaptchaAutoConfig bean exists, binds
 * KaptchaProperties, builds a Kaptcha Config from their properties, and wires that Config into a
 * DefaultKaptcha exposed as the Producer.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import com.google.code.kaptcha.Producer;
import com.google.code.kaptcha.impl.DefaultKaptcha;
import com.google.code.kaptcha.util.Config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.syratra.boot.calkin.core.config.EnabledCaptchaAutoConfig;
import org.syratra.boot.calkin.core.properties.KaptchaProperties;

/**
 * The bean condition depends on registration order: the EnabledCaptchaAutoConfig bean must already
 * be defined when this class is evaluated.
 */
@Configuration
@ConditionalOnClass(DefaultKaptcha.class)
@ConditionalOnBean(EnabledCaptchaAutoConfig.class)
@EnableConfigurationProperties(KaptchaProperties.class)
public class DefaultKaptchaAutoConfiguration {

    /**
     * The Producer takes whichever Config bean is present, so a user-defined Config replaces the
     * properties-derived one here as well.
     */
    @Bean
    @ConditionalOnMissingBean
    public Producer defaultKaptcha(final Config kaptchaConfig) {
        DefaultKaptcha defaultKaptcha = new DefaultKaptcha();
        defaultKaptcha.setConfig(kaptchaConfig);
        return defaultKaptcha;
    }

    @Bean
    @ConditionalOnMissingBean
    public Config kaptchaConfig(final KaptchaProperties kaptchaProperties) {
        // Kaptcha reads its settings from this properties object by its own key names.
        return new Config(kaptchaProperties.getProperties());
    }
}
