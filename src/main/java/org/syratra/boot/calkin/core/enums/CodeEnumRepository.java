/*
 * Builds, per enum class implementing CodeEnum, two maps over all its constants, one keyed by
 * getCode() and one by constant name. Each map is built on the first request for that class,
 * cached, and the same instance is returned to every later caller.
 */
package org.syratra.boot.calkin.core.enums;

import com.google.common.collect.Maps;

import java.util.EnumSet;
import java.util.Map;

public class CodeEnumRepository {
    /**
     * One monitor shared by both getters, so each map is built at most once even when several
     * threads request it first at the same time.
     */
    private static final Object LOCK = new Object[0];
    private static final Map<Class<? extends CodeEnum>, Map<String, CodeEnum>> CODE_ENUM_MAP = Maps.newConcurrentMap();
    private static final Map<Class<? extends CodeEnum>, Map<String, CodeEnum>> ENUM_MAP = Maps.newConcurrentMap();

    /**
     * codeEnumClass must be an enum type. EnumSet.allOf iterates in declaration order, so if two
     * constants share a code, the later one overwrites the earlier.
     */
    public static <T extends CodeEnum> Map<String, T> getCodeEnumMap(Class<T> codeEnumClass) {
        synchronized (LOCK) {
            Map<String, CodeEnum> cached = CODE_ENUM_MAP.get(codeEnumClass);
            if (cached != null) {
                return (Map<String, T>) cached;
            }

            cached = Maps.newHashMap();
            Map<String, CodeEnum> finalCached = cached;
            EnumSet.allOf(cast(codeEnumClass)).forEach(e -> {
                CodeEnum codeEnum = (CodeEnum) e;
                finalCached.put(codeEnum.getCode(), codeEnum);
            });
            CODE_ENUM_MAP.put(codeEnumClass, finalCached);

            return (Map<String, T>) finalCached;
        }
    }

    public static <T extends CodeEnum> Map<String, T> getEnumMap(Class<T> codeEnumClass) {
        synchronized (LOCK) {
            Map<String, CodeEnum> cached = ENUM_MAP.get(codeEnumClass);
            if (cached != null) {
                return (Map<String, T>) cached;
            }

            cached = Maps.newHashMap();
            Map<String, CodeEnum> finalCached = cached;
            EnumSet.allOf(cast(codeEnumClass)).forEach(e -> {
                Enum e2 = (Enum) e;
                finalCached.put(e2.name(), (CodeEnum) e2);
            });
            ENUM_MAP.put(codeEnumClass, finalCached);

            return (Map<String, T>) finalCached;
        }
    }

    /**
     * Raw cast so EnumSet.allOf accepts a class typed only as CodeEnum. Nothing here checks that
     * it is an enum.
     */
    private static <T extends CodeEnum> Class<Enum> cast(Class<T> codeEnumClass) {
        Class c = codeEnumClass;
        return (Class<Enum>) c;
    }

}
