/*
 * Produces a random version-4 UUID as 32 lowercase hex characters without dashes.
 */
package org.syratra.boot.calkin.core.utils;

import java.util.UUID;

public class UUIDUtils {
    /**
     * 获取32位随机UUID(不含"-")
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
