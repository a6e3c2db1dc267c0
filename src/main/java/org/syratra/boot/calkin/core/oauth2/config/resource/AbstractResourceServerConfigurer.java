/*
 * Base for resource server setups; it sets the resource id of the protected resources to the one
 * held in Spring Boot's injected resource server properties.
 */
package org.syratra.boot.calkin.core.oauth2.config.resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.security.oauth2.resource.ResourceServerProperties;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;

public abstract class AbstractResourceServerConfigurer extends ResourceServerConfigurerAdapter {
    
    /**
     * Filled in by Spring injection; it must be set before configure is called, because configure
     * reads the resource id from it.
     */
    @Autowired
    protected ResourceServerProperties resource;
    
    @Override
    public void configure(ResourceServerSecurityConfigurer resources) throws Exception {
        resources.resourceId(resource.getResourceId());
    }
}
