/*
 * Supplies Spring converters that turn a String into a constant of the requested CodeEnum type.
 * Each converter looks the string up first by code and then by constant name through
 * CodeEnumRepository, and returns null if neither matches.
 */
package org.syratra.boot.calkin.core.enums;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.ConverterFactory;
import org.springframework.util.Assert;

public class StringToCodeEnumConverterFactory implements ConverterFactory<String, CodeEnum> {

    private static final Logger logger = LoggerFactory.getLogger(StringToCodeEnumConverterFactory.class);

    @Override
    public <T extends CodeEnum> Converter<String, T> getConverter(Class<T> targetType) {
        return new StringToCodeEnumConverter<>((Class<T>) getEnumType(targetType));
    }

    private class StringToCodeEnumConverter<T extends CodeEnum> implements Converter<String, T> {

        private final Class<T> codeEnumType;

        public StringToCodeEnumConverter(Class<T> codeEnumType) {
            this.codeEnumType = codeEnumType;
        }

        /**
         * A code match wins. For a constant X with code "1", both "1" and "X" yield X. If one
         * constant's code equals another constant's name, the constant with that code is returned.
         */
        @Override
        public T convert(String source) {
            Map<String, T> codeEnumMap = CodeEnumRepository.getCodeEnumMap(codeEnumType);
            T t = codeEnumMap != null ? codeEnumMap.get(source) : null;
            if (t == null) {
                Map<String, T> enumMap = CodeEnumRepository.getEnumMap(codeEnumType);
                t = enumMap != null ? enumMap.get(source) : null;
            }
            return t;
        }

    }

    /**
     * Walks up superclasses because a constant with its own body is an anonymous subclass of its
     * enum, so targetType may not be the enum itself. Assert.notNull throws
     * IllegalArgumentException when no enum ancestor exists.
     */
    private Class<?> getEnumType(Class<?> targetType) {
        Class<?> enumType = targetType;
        while (enumType != null && !enumType.isEnum()) {
            enumType = enumType.getSuperclass();
        }
        Assert.notNull(enumType, () -> "The target type " + targetType.getName() + " does not refer to an enum");
        return enumType;
    }

}
