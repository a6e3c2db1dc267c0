/*
 * Boots a web-layer-only MVC slice with security filters off and registers a one-endpoint
 * controller through a configuration that extends AbstractWebMvcConfigurer. It then checks that a
 * YesAndNoEnum request parameter binds from either its code or its constant name. The handler
 * echoes the bound constant's name, so the response body shows which constant was chosen.
 */
package org.syratra.boot.calkin.core.config;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.syratra.boot.calkin.core.enums.YesAndNoEnum;

@WebMvcTest
@AutoConfigureMockMvc(addFilters = false)
class AbstractWebMvcConfigurerTest {

    @RestController
    static class FlagController {
        @GetMapping("/flag")
        String flag(@RequestParam YesAndNoEnum flag) {
            return flag.name();
        }
    }

    @Configuration
    @Import(FlagController.class)
    static class WebConfig extends AbstractWebMvcConfigurer {
    }

    @Autowired
    private MockMvc mvc;

    @Test
    void bindsCodeEnumByCodeOrName() throws Exception {
        // Code "1" must resolve to YES, which shows lookup by code; the next request resolves by
        // constant name instead.
        mvc.perform(get("/flag").param("flag", "1")).andExpect(content().string("YES"));
        mvc.perform(get("/flag").param("flag", "NO")).andExpect(content().string("NO"));
    }
}
