/*
 * Exposes one shared Spring DefaultResourceLoader, created once at class load, so callers reuse a
 * single loader instead of building their own.
 */
package org.syratra.boot.calkin.core.utils;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;

public class ResourceLoaders {
    private static final ResourceLoader DEFAULT_RESOURCE_LOADER = new DefaultResourceLoader();

    /**
     * <p>默认的{@link ResourceLoader}</p>
     */
    public static ResourceLoader defaultResourceLoader() {
        return DEFAULT_RESOURCE_LOADER;
    }
}
