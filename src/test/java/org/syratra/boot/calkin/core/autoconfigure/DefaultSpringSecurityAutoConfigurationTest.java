/*
 * Checks that the Jwt-based user details converter is left out when the Jwt class cannot be
 * loaded, while the OAuth2AuthenticatedPrincipal converter is still registered.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.security.oauth2.jwt.Jwt;
import org.syratra.boot.calkin.core.security.userdetails.converter.Jwt2UserDetailsConverter;
import org.syratra.boot.calkin.core.security.userdetails.converter.OAuth2AuthenticatedPrincipal2UserDetailsConverter;

class DefaultSpringSecurityAutoConfigurationTest {

    @Test
    void jwtConverterStaysOffWithoutJwtClass() {
        // FilteredClassLoader hides Jwt, so the context behaves as if the JWT library were absent;
        // only the nested converter configuration is loaded.
        new ApplicationContextRunner().withClassLoader(new FilteredClassLoader(Jwt.class))
                .withUserConfiguration(DefaultSpringSecurityAutoConfiguration.UserDetailsConverterConfiguration.class)
                .run(context -> {
                    assertThat(context).doesNotHaveBean(Jwt2UserDetailsConverter.class);
                    assertThat(context).hasSingleBean(OAuth2AuthenticatedPrincipal2UserDetailsConverter.class);
                });
    }
}
