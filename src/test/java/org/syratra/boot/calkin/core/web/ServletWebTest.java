/*
 * Boots a servlet application on a random port with the library's web, async, captcha, Redis and
 * Swagger configuration and checks each feature over HTTP, mostly through TestRestTemplate, which
 * returns error bodies instead of throwing on 4xx answers. The nested App imports the controllers,
 * advice, log aspect and async task as beans, as nothing is component-scanned. Servlet security
 * auto-configurations are excluded so endpoints answer without login. Message language follows a
 * Language cookie, and the Redis test needs a reachable Redis server.
 */
package org.syratra.boot.calkin.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.aspectj.lang.annotation.Aspect;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.client.RestTemplate;
import org.syratra.boot.calkin.core.annotation.EnableAsyncConfig;
import org.syratra.boot.calkin.core.annotation.EnableCaptchaConfig;
import org.syratra.boot.calkin.core.annotation.EnableRedisConfig;
import org.syratra.boot.calkin.core.annotation.EnableSwaggerConfig;
import org.syratra.boot.calkin.core.annotation.EnableWebConfig;
import org.syratra.boot.calkin.core.aop.DefaultLogRecordAspect;
import org.syratra.boot.calkin.core.aop.annotation.LogIgnore;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.exception.BaseException;
import org.syratra.boot.calkin.core.exception.handler.DefaultGlobalExceptionHandler;
import org.syratra.boot.calkin.core.redis.scan.RedisKeyScanner;
import org.syratra.boot.calkin.core.redis.service.impl.RedisLock;
import org.syratra.boot.calkin.core.security.controller.DefaultLoginController;

/**
 * servlet 应用: 各 web 功能经由自动配置的效果
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = ServletWebTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.application.name=web", "spring.flyway.enabled=false", "spring.autoconfigure.exclude="
                + "org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration,"
                + "org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration,"
                + "org.springframework.boot.actuate.autoconfigure.security.servlet.ManagementWebSecurityAutoConfiguration"})
class ServletWebTest {

    @Autowired
    private TestRestTemplate http;

    // The context's RestTemplate, so its configured URI handling is what gets tested.
    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    @Autowired
    private RedisKeyScanner redisKeyScanner;

    @LocalServerPort
    private int port;

    @Test
    void restTemplateRepeatsListQueryParams() {
        // The map entry matches no placeholder, yet is expected to be sent as
        // color=red&color=blue.
        assertThat(restTemplate.getForObject("http://127.0.0.1:" + port + "/colors", String.class,
                Map.of("color", List.of("red", "blue")))).isEqualTo("[\"red\",\"blue\"]");
        // Positional variables fill {a} and {b} in order; the integer 2 is expanded as the text 2,
        // so ["red","2"] comes back.
        assertThat(restTemplate.getForObject("http://127.0.0.1:" + port + "/colors?color={a}&color={b}", String.class,
                "red", 2)).isEqualTo("[\"red\",\"2\"]");
    }

    @Test
    void asyncRunsOnTheLibraryPool() {
        // The controller hands back the future from the @Async proxy, and Spring MVC writes it
        // once complete; the name prefix is the one expected from the executor that
        // @EnableAsyncConfig supplies.
        assertThat(http.getForObject("/async", String.class)).startsWith("async-task-");
    }

    @Test
    void kaptchaIsAJpeg() {
        final var response = http.getForEntity("/kaptcha.jpg", byte[].class);
        assertThat(response.getHeaders().getContentType()).isEqualTo(MediaType.IMAGE_JPEG);
        assertThat(response.getBody()).startsWith(0xFF, 0xD8);
    }

    @Test
    void resultInfoInTheLanguageCookieLocale() {
        // A Language cookie, not Accept-Language, picks the locale: en gives the English text with
        // code 10301, and zh_CN gives the Chinese one.
        assertThat(get("/fail", "Language=en")).contains("\"code\":\"10301\"", "The user name already exists");
        assertThat(get("/fail", "Language=zh_CN")).contains("用户名已存在");
    }

    @Test
    void libraryBundlesKeepTheApplicationBasename() {
        String basename = "app, org/syratra/boot/calkin/messages, org/syratra/boot/calkin/validation";
        // Object.class adds no beans and WebApplicationType.NONE starts no server;
        // try-with-resources closes the context after the check.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Object.class)
                .web(WebApplicationType.NONE).properties("spring.messages.basename=" + basename).run()) {
            // The list already names both library bundles after "app" and must come back
            // unchanged.
            assertThat(context.getEnvironment().getProperty("spring.messages.basename")).isEqualTo(basename);
        }
    }

    @Test
    void exceptionsAnswerResultInfo() {
        final var headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The cookie selects Chinese, so the validation message for name is expected as 不能为空.
        headers.add(HttpHeaders.COOKIE, "Language=zh_CN");
        assertThat(http.postForObject("/users", new HttpEntity<>("{}", headers), String.class))
                .contains("\"code\":\"10401\"", "\"name\":\"不能为空\"");
        // POST with no body to a GET-only mapping; code 10402 must still be in the answer.
        assertThat(http.postForObject("/colors", null, String.class)).contains("\"code\":\"10402\"");
    }

    @Test
    void redisKeysAreScannedAndLocked() {
        redisTemplate.opsForValue().set("web-test:key", "v");
        assertThat(redisKeyScanner.scan("web-test:*")).contains("web-test:key");
        // Built directly rather than taken from the context; a second instance on the same key
        // must be refused while the first holds it.
        final var lock = new RedisLock("web-test:lock", 5000, 0);
        assertThat(lock.lock()).isTrue();
        assertThat(new RedisLock("web-test:lock", 5000, 0).lock()).isFalse();
        lock.unlock();
        // After unlock the same instance can take the key again, and another instance is again
        // refused.
        assertThat(lock.lock()).isTrue();
        assertThat(new RedisLock("web-test:lock", 5000, 0).lock()).isFalse();
        lock.unlock();
    }

    @Test
    void swaggerDocsHoldControllersAndLogin() {
        // /me is not declared in DemoController, so it appears only through the inherited login
        // endpoints.
        assertThat(http.getForObject("/v2/api-docs?group=web", String.class)).contains("\"/colors\"", "\"/kaptcha.jpg\"", "\"/me\"");
    }

    @Test
    void controllerCallsAreLogged(final CapturedOutput output) {
        http.getForObject("/colors?color=a", String.class);
        http.getForObject("/ignored", String.class);
        // The servlet aspect logs the URL without its query string, and @LogIgnore keeps the
        // /ignored end line out.
        assertThat(output).contains("url:[http://localhost:" + port + "/colors]请求结束").doesNotContain("/ignored]请求结束");
    }

    // Sends a GET carrying only the given Cookie header and returns the body whatever the status.
    private String get(final String path, final String cookie) {
        final var headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie);
        return http.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    // basePackages points Swagger at this package, where the imported controllers live.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableWebConfig
    @EnableAsyncConfig
    @EnableCaptchaConfig
    @EnableRedisConfig
    @EnableSwaggerConfig(basePackages = "org.syratra.boot.calkin.core.web")
    @Import({DemoController.class, LoginController.class, GlobalExceptionHandler.class, LogAspect.class, AsyncTask.class})
    static class App {
    }

    @RestController
    static class DemoController {
        @Autowired
        private AsyncTask asyncTask;

        @GetMapping("/colors")
        public List<String> colors(@RequestParam final List<String> color) {
            return color;
        }

        @GetMapping("/fail")
        public String fail() {
            throw new BaseException(DefaultResultInfoEnum.USER_NAME_ALREADY_EXISTS);
        }

        @PostMapping("/users")
        public String users(@Valid @RequestBody final User user) {
            return user.name;
        }

        @GetMapping("/async")
        public CompletableFuture<String> async() {
            return asyncTask.threadName();
        }

        /**
         * Excluded from the log aspect's end line, as the logging test checks.
         */
        @LogIgnore
        @GetMapping("/ignored")
        public String ignored() {
            return "ignored";
        }
    }

    static class User {
        @NotBlank
        public String name;
    }

    // Made a bean only by @Import, which is what lets @Async act on its method.
    static class AsyncTask {
        @Async
        public CompletableFuture<String> threadName() {
            return CompletableFuture.completedFuture(Thread.currentThread().getName());
        }
    }

    @RestController
    static class LoginController extends DefaultLoginController<String> {
        @Override
        protected String loadUserByUsername(final String username) {
            // Maps a username to itself; no test logs in, and the class is here for inherited
            // endpoints.
            return username;
        }
    }

    // Empty subclass that registers the library's handler as advice.
    @RestControllerAdvice
    static class GlobalExceptionHandler extends DefaultGlobalExceptionHandler {
    }

    // The @Aspect on this subclass lets Spring AOP apply the library's log aspect.
    @Aspect
    static class LogAspect extends DefaultLogRecordAspect {
    }
}
