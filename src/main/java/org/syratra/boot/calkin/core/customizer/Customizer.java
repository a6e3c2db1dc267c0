package org.syratra.boot.calkin.core.customizer;

/**
 * Callback interface that can be used to customize a certain object.
 * <p>
 * This interface is usually used by components providing a set of default
 * configurations.
 *
 */
public interface Customizer<TOCUSTOMIZE> {

    /**
     * Customize the object.
     *
     * @param tocustomize the object to customize
     */
    void customize(TOCUSTOMIZE tocustomize);

}
