package org.syratra.boot.calkin.core.customizer;

import java.util.Collections;
import java.util.List;

public class Customizers {

    /**
     * Customize the object by the given customizers.
     *
     * @param customizers the object customizers
     * @param tocustomize the object to customize
     */
    public static <TOCUSTOMIZE> void customize(List<Customizer<TOCUSTOMIZE>> customizers, TOCUSTOMIZE tocustomize) {
        customizers = (customizers == null) ? Collections.emptyList() : customizers;
        customizers.forEach(customizer -> customizer.customize(tocustomize));
    }

}
