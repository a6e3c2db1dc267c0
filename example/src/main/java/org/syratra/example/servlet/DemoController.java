/*
 * Servlet counterparts of the demo endpoints. They throw a library exception, wrap a validated
 * body in a success ResultInfo, return an async thread name as a CompletableFuture, echo a
 * repeated query parameter, call the colors endpoint through a blocking RestTemplate loopback, and
 * write to Redis before scanning keys.
 */
package org.syratra.example.servlet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.exception.BaseException;
import org.syratra.boot.calkin.core.model.ResultInfo;
import org.syratra.boot.calkin.core.redis.scan.RedisKeyScanner;

/**
 * 示例接口: 异常, 校验, 异步, RestTemplate, Redis
 */
@RestController
public class DemoController {

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private AsyncTask asyncTask;

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    @Autowired
    private RedisKeyScanner redisKeyScanner;

    @Autowired
    private Environment environment;

    @GetMapping("/fail")
    public String fail() {
        // The exception is thrown directly, so the declared String is never returned.
        throw new BaseException(DefaultResultInfoEnum.USER_NAME_ALREADY_EXISTS);
    }

    @PostMapping("/users")
    public ResultInfo<User> users(@Valid @RequestBody final User user) {
        // Success flag and code come from COMMON_SUCCESS, and the message is resolved at build
        // time in the current thread's locale.
        return ResultInfo.<User>builder(DefaultResultInfoEnum.COMMON_SUCCESS).data(user).build();
    }

    @GetMapping("/async")
    public CompletableFuture<String> async() {
        // Returning the future lets Spring MVC release the request thread and write the body when
        // the future completes. The call crosses the AsyncTask proxy, so @Async applies.
        return asyncTask.threadName();
    }

    @GetMapping("/colors")
    public List<String> colors(@RequestParam("color") final List<String> colors) {
        // e.g. ?color=red&color=blue gives ["red", "blue"].
        return colors;
    }

    @GetMapping("/rest")
    public String rest() {
        // Blocks the request thread until the loopback call to /colors answers; the map is passed
        // as URI variables.
        return restTemplate.getForObject("http://127.0.0.1:" + environment.getProperty("local.server.port") + "/colors", String.class,
                Map.of("color", List.of("red", "blue")));
    }

    @GetMapping("/redis")
    public List<String> redis(@RequestParam final String key) {
        // The write is synchronous, so it has finished before the scan starts. The scan returns
        // every example:* key, including keys from earlier calls.
        redisTemplate.opsForValue().set("example:" + key, key);
        return redisKeyScanner.scan("example:*");
    }

    public static class User {
        @NotBlank
        public String name;
    }

    @Component
    public static class AsyncTask {
        @Async
        public CompletableFuture<String> threadName() {
            return CompletableFuture.completedFuture(Thread.currentThread().getName());
        }
    }
}
