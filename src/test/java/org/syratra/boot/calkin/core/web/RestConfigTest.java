/*
 * Starts a bare web context holding only the RestTemplate and library web auto-configurations plus
 * a class marked @EnableRestConfig. It checks that the RestTemplate gets the query-params URI
 * handler while no ResultInfoMapper bean appears.
 */
package org.syratra.boot.calkin.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.web.client.RestTemplateAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.web.client.RestTemplate;
import org.syratra.boot.calkin.core.annotation.EnableRestConfig;
import org.syratra.boot.calkin.core.autoconfigure.DefaultWebAutoConfiguration;
import org.syratra.boot.calkin.core.rest.QueryParamsUrlTemplateHandler;
import org.syratra.boot.calkin.core.rest.mapper.ResultInfoMapper;

/**
 * 只用 @EnableRestConfig 时只启用 RestTemplate 部分
 */
class RestConfigTest {

    @Test
    void restConfigAloneGivesTheRestTemplatePart() {
        // The runner builds a fresh context for this run and closes it afterwards, applying only
        // the two listed auto-configurations.
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(RestTemplateAutoConfiguration.class, DefaultWebAutoConfiguration.class))
                .withUserConfiguration(RestOnly.class)
                .run(context -> {
                    assertThat(context.getBean(RestTemplate.class).getUriTemplateHandler()).isInstanceOf(QueryParamsUrlTemplateHandler.class);
                    // ResultInfoMapper belongs to the part that @EnableRestConfig alone is
                    // expected not to switch on.
                    assertThat(context).doesNotHaveBean(ResultInfoMapper.class);
                });
    }

    @EnableRestConfig
    static class RestOnly {
    }
}
