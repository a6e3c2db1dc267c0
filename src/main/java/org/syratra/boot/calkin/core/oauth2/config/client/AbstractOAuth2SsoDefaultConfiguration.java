/*
 * Applies the parent adapter's web security rules and then single sign-on settings to the same
 * HttpSecurity builder, in that order.
 */
package org.syratra.boot.calkin.core.oauth2.config.client;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.syratra.boot.calkin.core.config.AbstractWebSecurityConfigurerAdapter;

public abstract class AbstractOAuth2SsoDefaultConfiguration extends AbstractWebSecurityConfigurerAdapter {

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        super.configure(http);
        // Runs after the parent setup, so the configurer built from the application context adds
        // to rules that already exist.
        new SsoSecurityConfigurer(getApplicationContext()).configure(http);
    }
}
