/*
 * Boots a reactive application on a random port with the library's web, captcha, Redis and Swagger
 * configuration, then checks each feature over real HTTP through WebTestClient or the context's
 * WebClient. The nested App imports the demo controller, login controller, exception advice and
 * log aspect as beans, since nothing here is component-scanned. Spring Security's reactive
 * auto-configurations are excluded so requests reach the endpoints without logging in. The Redis
 * test needs a reachable Redis server and leaves its key behind.
 */
package org.syratra.boot.calkin.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.aspectj.lang.annotation.Aspect;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.reactive.function.client.WebClient;
import org.syratra.boot.calkin.core.annotation.EnableCaptchaConfig;
import org.syratra.boot.calkin.core.annotation.EnableRedisConfig;
import org.syratra.boot.calkin.core.annotation.EnableSwaggerConfig;
import org.syratra.boot.calkin.core.annotation.EnableWebConfig;
import org.syratra.boot.calkin.core.aop.DefaultReactiveLogRecordAspect;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.exception.BaseException;
import org.syratra.boot.calkin.core.exception.handler.DefaultReactiveGlobalExceptionHandler;
import org.syratra.boot.calkin.core.redis.scan.ReactiveRedisKeyScanner;
import org.syratra.boot.calkin.core.security.controller.DefaultReactiveLoginController;
import org.syratra.boot.calkin.core.utils.ReactiveWebUtils;

import reactor.core.publisher.Mono;

/**
 * reactive 应用: 各 web 功能经由自动配置的效果
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = ReactiveWebTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.main.web-application-type=reactive", "spring.application.name=web", "spring.flyway.enabled=false",
                "spring.autoconfigure.exclude="
                + "org.springframework.boot.autoconfigure.security.reactive.ReactiveSecurityAutoConfiguration,"
                + "org.springframework.boot.autoconfigure.security.reactive.ReactiveUserDetailsServiceAutoConfiguration,"
                + "org.springframework.boot.actuate.autoconfigure.security.reactive.ReactiveManagementWebSecurityAutoConfiguration"})
class ReactiveWebTest {

    @Autowired
    private WebTestClient http;

    // Taken from the context, so the list-query test exercises the URI handling this bean was
    // built with.
    @Autowired
    private WebClient webClient;

    @Autowired
    private ReactiveRedisTemplate<Object, Object> reactiveRedisTemplate;

    @Autowired
    private ReactiveRedisKeyScanner reactiveRedisKeyScanner;

    @LocalServerPort
    private int port;

    @Test
    void webClientRepeatsListQueryParams() {
        // The map entry matches no placeholder in the URL, yet the test expects it sent as
        // color=red&color=blue and echoed back as ["red","blue"].
        assertThat(webClient.get().uri("http://127.0.0.1:" + port + "/colors", Map.of("color", List.of("red", "blue")))
                .retrieve().bodyToMono(String.class).block()).isEqualTo("[\"red\",\"blue\"]");
    }

    @Test
    void sendWritesTheMonoValueAtTheAbsoluteLocation() {
        http.get().uri("/dir/sent").exchange().expectStatus().isCreated()
                .expectBody(String.class).isEqualTo("\"http://localhost:" + port + "/dir/next\"");
    }

    @Test
    void kaptchaIsAJpeg() {
        // The body must also open with the two-byte JPEG start marker.
        http.get().uri("/kaptcha.jpg").exchange().expectHeader().contentType(MediaType.IMAGE_JPEG)
                .expectBody(byte[].class).value(body -> assertThat(body).startsWith(0xFF, 0xD8));
    }

    @Test
    void exceptionsAnswerResultInfo() {
        // Accept-Language picks the Chinese message, and the advice answers 400 with code 10301.
        http.get().uri("/fail").header(HttpHeaders.ACCEPT_LANGUAGE, "zh-CN").exchange().expectStatus().isBadRequest()
                .expectBody(String.class).value(body -> assertThat(body).contains("\"code\":\"10301\"", "用户名已存在"));
        // An empty object leaves name null, so @NotBlank fails and the body must carry code 10401
        // and name the field.
        http.post().uri("/users").contentType(MediaType.APPLICATION_JSON).bodyValue("{}").exchange()
                .expectBody(String.class).value(body -> assertThat(body).contains("\"code\":\"10401\"", "\"name\""));
        // /colors maps only GET, so a POST gets 405, which is still answered with code 10402.
        http.post().uri("/colors").exchange().expectStatus().isEqualTo(HttpStatus.METHOD_NOT_ALLOWED)
                .expectBody(String.class).value(body -> assertThat(body).contains("\"code\":\"10402\""));
    }

    @Test
    void redisKeysAreScanned() {
        // block() makes the write finish before the scan starts.
        reactiveRedisTemplate.opsForValue().set("web-test:reactive", "v").block();
        assertThat(reactiveRedisKeyScanner.scan("web-test:*").collectList().block()).contains("web-test:reactive");
    }

    @Test
    void swaggerDocsHoldControllersAndLogin() {
        // The group is "web", the value given to spring.application.name; /me is not declared in
        // DemoController, so its presence shows the inherited login endpoints were documented.
        http.get().uri("/v2/api-docs?group=web").exchange().expectBody(String.class)
                .value(body -> assertThat(body).contains("\"/colors\"", "\"/kaptcha.jpg\"", "\"/me\""));
    }

    @Test
    void controllerCallsAreLogged(final CapturedOutput output) {
        http.get().uri("/colors?color=a").exchange().expectStatus().isOk();
        // The reactive aspect's end line is expected to include the query string after the path.
        assertThat(output).contains("/colors?color=a]请求结束");
    }

    // The nested beans exist only through @Import; basePackages points Swagger at this package,
    // where those controllers live.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableWebConfig
    @EnableCaptchaConfig
    @EnableRedisConfig
    @EnableSwaggerConfig(basePackages = "org.syratra.boot.calkin.core.web")
    @Import({DemoController.class, LoginController.class, GlobalExceptionHandler.class, LogAspect.class})
    static class App {
    }

    @RestController
    static class DemoController {
        @GetMapping("/colors")
        public Mono<List<String>> colors(@RequestParam final List<String> color) {
            // Repeated color parameters arrive as one list, which is echoed as a JSON array.
            return Mono.just(color);
        }

        @GetMapping("/dir/sent")
        public Mono<Void> sent(final ServerHttpRequest request) {
            return ReactiveWebUtils.send(Mono.just(ReactiveWebUtils.toAbsolute(request, "next")), HttpStatus.CREATED);
        }

        @GetMapping("/fail")
        public Mono<String> fail() {
            // The failure travels in the Mono instead of being thrown, and the advice must still
            // turn it into the body checked above.
            return Mono.error(new BaseException(DefaultResultInfoEnum.USER_NAME_ALREADY_EXISTS));
        }

        @PostMapping("/users")
        public Mono<String> users(@Valid @RequestBody final User user) {
            return Mono.just(user.name);
        }
    }

    // Jackson fills the public field through the default constructor; @NotBlank rejects null,
    // empty and blank names.
    static class User {
        @NotBlank
        public String name;
    }

    @RestController
    static class LoginController extends DefaultReactiveLoginController<String> {
        /**
         * Maps a username to itself as the user object; no test logs in, and the class is here for
         * inherited endpoints such as /me.
         */
        @Override
        protected Mono<String> loadUserByUsername(final String username) {
            return Mono.just(username);
        }
    }

    // Empty subclass that registers the library's reactive handler as advice.
    @RestControllerAdvice
    static class GlobalExceptionHandler extends DefaultReactiveGlobalExceptionHandler {
    }

    // The @Aspect on this subclass is what lets Spring AOP apply the library's reactive log
    // aspect.
    @Aspect
    static class LogAspect extends DefaultReactiveLogRecordAspect {
    }
}
