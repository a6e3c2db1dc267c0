/*
 * Base WebFlux configurer that adds StringToCodeEnumConverterFactory to the formatter registry, so
 * subclasses inherit this conversion of string input.
 */
package org.syratra.boot.calkin.core.config;

import org.springframework.format.FormatterRegistry;
import org.springframework.web.reactive.config.WebFluxConfigurer;
import org.syratra.boot.calkin.core.enums.StringToCodeEnumConverterFactory;

public abstract class AbstractWebFluxConfigurer implements WebFluxConfigurer {

    @Override
    public void addFormatters(FormatterRegistry registry) {
        registry.addConverterFactory(new StringToCodeEnumConverterFactory());
    }

}
