/*
 * Starts a context with CustomizerAutoConfiguration, with SpringContextUtils as an initializer,
 * and checks how Customizer beans are applied to other beans. Box is marked @Customizable, Crate
 * extends Box, and a customizer exists for each type. The assertions expect each matching
 * customizer to run once per bean: Box gets only its own, while Crate, being a Box, receives both.
 */
package org.syratra.boot.calkin.core.customizer;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.syratra.boot.calkin.core.autoconfigure.CustomizerAutoConfiguration;
import org.syratra.boot.calkin.core.utils.SpringContextUtils;

class CustomizerAutoConfigurationTest {

    static class Box {
        final List<String> items = new ArrayList<>();
    }

    static class Crate extends Box {
    }

    @Configuration
    static class App {
        @Bean
        @Customizable
        Box box() {
            return new Box();
        }

        @Bean
        Crate crate() {
            return new Crate();
        }

        @Bean
        Customizer<Box> boxCustomizer() {
            return box -> box.items.add("box");
        }

        @Bean
        Customizer<Crate> crateCustomizer() {
            return crate -> crate.items.add("crate");
        }
    }

    @Test
    void customizersChangeBeansOnce() {
        // A context initializer runs before the context refreshes, so SpringContextUtils is in
        // place before any bean is created.
        new ApplicationContextRunner().withInitializer(new SpringContextUtils())
                .withConfiguration(AutoConfigurations.of(CustomizerAutoConfiguration.class))
                .withUserConfiguration(App.class)
                .run(context -> {
                    // Lookup by name picks the Box bean, since a lookup by type would be ambiguous
                    // with the Crate bean also being a Box. containsExactly proves the customizer
                    // ran only once.
                    assertThat(context.getBean("box", Box.class).items).containsExactly("box");
                    // Crate carries no @Customizable of its own yet still receives the Box
                    // customizer; the order of the two entries is not asserted.
                    assertThat(context.getBean(Crate.class).items).containsExactlyInAnyOrder("box", "crate");
                });
    }
}
