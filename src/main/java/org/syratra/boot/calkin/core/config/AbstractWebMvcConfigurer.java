/*
 * Servlet-stack counterpart of the WebFlux base. Subclasses get StringToCodeEnumConverterFactory
 * registered in the WebMvc formatter registry, and must call super if they override addFormatters.
 */
package org.syratra.boot.calkin.core.config;

import org.springframework.format.FormatterRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.syratra.boot.calkin.core.enums.StringToCodeEnumConverterFactory;

public abstract class AbstractWebMvcConfigurer implements WebMvcConfigurer {

    @Override
    public void addFormatters(FormatterRegistry registry) {
        // 该方法覆盖WebMvcConfigurer#addFormatters(FormatterRegistry)，用于增加Enum子类的转换器
        registry.addConverterFactory(new StringToCodeEnumConverterFactory());
    }

}
