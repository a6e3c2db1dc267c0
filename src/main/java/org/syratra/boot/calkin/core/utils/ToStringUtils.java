/*
 * Renders objects as text for display or logging. Reflection-based toString through commons-lang
 * is the default, and its multi-line style is used when prettyFormat is true. Nulls become an
 * empty string and Strings pass through unchanged. Varargs overloads render each element and join
 * them into a bracketed list, and separate methods produce JSON through fastjson.
 */
package org.syratra.boot.calkin.core.utils;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InaccessibleObjectException;
import java.util.stream.Stream;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.springframework.util.StringUtils;

public class ToStringUtils {
    /**
     * 把对象toString,不进行格式美化
     */
    public static String toString(final Object obj) {
        return toString(obj, false);
    }

    /**
     * 把对象toString
     */
    public static String toString(final boolean prettyFormat, final Object... objs) {
        // Each element is rendered alone, so nulls become empty entries: toString(false, "a",
        // null) gives "[a,]".
        return "[" + StringUtils.arrayToCommaDelimitedString(Stream.of(objs).map(obj -> ToStringUtils.toString(obj, prettyFormat)).toArray()) + "]";
    }

    /**
     * 把对象toString,不进行格式美化
     */
    public static String toString(final Object... objs) {
        return ToStringUtils.toString(false, objs);
    }

    /**
     * 把对象toString
     */
    public static String toString(final Object obj, final boolean prettyFormat) {
        return toString(obj, prettyFormat ? ToStringStyle.MULTI_LINE_STYLE : ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * 把对象toString
     */
    public static String toString(final Object obj, final ToStringStyle toStringStyle) {
        if (obj == null) {
            // Null maps to an empty string, not "null".
            return "";
        }

        if (obj instanceof String) {
            // Strings are returned as they are instead of being reflected field by field.
            return (String) obj;
        }

        try {
            return ReflectionToStringBuilder.toString(obj, toStringStyle);
        } catch (InaccessibleObjectException e) {
            // JDK 16+ 不允许反射 JDK 内部字段(如 ArrayList), 使用其自身的 toString
            return obj.toString();
        }
    }

    public static String toJsonString(final Object obj, final Boolean prettyFormat) {
        // prettyFormat is unboxed here, so a null Boolean throws NullPointerException.
        return JSONObject.toJSONString(obj, prettyFormat);
    }

    public static String toJsonString(final Object obj) {
        return toJsonString(obj, false);
    }
}
