/*
 * Replaces Spring MVC's request mapping with ApiVersionRequestMappingHandlerMapping through a
 * WebMvcRegistrations bean. It then checks how @ApiVersion chooses between handlers that share a
 * path. The expected responses show that the version is read from a parameter named v by default,
 * and from a header named v when matchMode is HEADER. A class-level version list applies to
 * methods without their own annotation, and an undeclared version gives 404.
 */
package org.syratra.boot.calkin.core.mvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.syratra.boot.calkin.core.annotation.ApiVersion;
import org.syratra.boot.calkin.core.enums.MatchMode;

@WebMvcTest
@AutoConfigureMockMvc(addFilters = false)
class ApiVersionRequestMappingHandlerMappingTest {

    @RestController
    @RequestMapping("/hello")
    @ApiVersion({"", "1"})
    static class HelloController {
        @GetMapping
        String v1() {
            return "v1";
        }

        @GetMapping
        @ApiVersion("2")
        String v2() {
            return "v2";
        }

        @GetMapping("/h")
        @ApiVersion(version = "3", matchMode = MatchMode.HEADER)
        String v3() {
            return "v3";
        }
    }

    @Configuration
    @Import(HelloController.class)
    static class App {
        @Bean
        WebMvcRegistrations apiVersionRegistrations() {
            // Boot's MVC auto-configuration uses the mapping returned here in place of its default
            // RequestMappingHandlerMapping.
            return new WebMvcRegistrations() {
                @Override
                public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
                    return new ApiVersionRequestMappingHandlerMapping();
                }
            };
        }
    }

    @Autowired
    private MockMvc mvc;

    @Test
    void routesByVersionParamOrHeader() throws Exception {
        mvc.perform(get("/hello")).andExpect(content().string("v1"));
        mvc.perform(get("/hello").param("v", "1")).andExpect(content().string("v1"));
        mvc.perform(get("/hello").param("v", "2")).andExpect(content().string("v2"));
        // Version 9 matches no declared version, so no handler is chosen and the result is 404.
        mvc.perform(get("/hello").param("v", "9")).andExpect(status().isNotFound());
        mvc.perform(get("/hello/h").header("v", "3")).andExpect(content().string("v3"));
        // v3 matches only by header, so the same value sent as a parameter finds no handler.
        mvc.perform(get("/hello/h").param("v", "3")).andExpect(status().isNotFound());
    }
}
