/*
 * Helpers that put into a map only when a condition holds, leaving the map untouched otherwise.
 */
package org.syratra.boot.calkin.core.utils;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

public class MapUtils {
    /**
     * 值不为null时, 放入转换后的值
     */
    public static <K, V, T> void putIfNonNull(final Map<K, V> map, final K key, final T value,
                                              final Function<? super T, ? extends V> mapper) {
        if (value != null) {
            // Example: value 5 with mapper String::valueOf puts "5"; a null value leaves any
            // existing entry for the key as it is.
            map.put(key, mapper.apply(value));
        }
    }

    /**
     * 条件成立时, 放入提供的值
     */
    public static <K, V> void put(final Map<K, V> map, final K key, final BooleanSupplier condition,
                                  final Supplier<? extends V> valueSupplier) {
        if (condition.getAsBoolean()) {
            // The supplier is called only when the condition holds, so the value is never built
            // otherwise.
            map.put(key, valueSupplier.get());
        }
    }
}
