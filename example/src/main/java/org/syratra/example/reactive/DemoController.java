/*
 * Serves demo WebFlux endpoints, each returning a Mono: an error signal carrying a library
 * exception, an echo of a validated body, the name of the thread that ran an async bean, an echo
 * of a repeated query parameter, a loopback call through WebClient to the colors endpoint, and a
 * Redis write followed by a key scan. The rest endpoint depends on the colors endpoint and on the
 * runtime "local.server.port" property.
 */
package org.syratra.example.reactive;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.function.client.WebClient;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.exception.BaseException;
import org.syratra.boot.calkin.core.model.ResultInfo;
import org.syratra.boot.calkin.core.redis.scan.ReactiveRedisKeyScanner;

import reactor.core.publisher.Mono;

/**
 * 示例接口: 异常, 校验, 异步, WebClient, Redis
 */
@RestController
public class DemoController {

    @Autowired
    private WebClient webClient;

    @Autowired
    private AsyncTask asyncTask;

    @Autowired
    private ReactiveRedisTemplate<Object, Object> reactiveRedisTemplate;

    @Autowired
    private ReactiveRedisKeyScanner reactiveRedisKeyScanner;

    @Autowired
    private Environment environment;

    @GetMapping("/fail")
    public Mono<String> fail() {
        // The exception is emitted as an error signal rather than thrown, so it travels down the
        // reactive pipeline to whatever error handling WebFlux has registered.
        return Mono.error(new BaseException(DefaultResultInfoEnum.USER_NAME_ALREADY_EXISTS));
    }

    @PostMapping("/users")
    public Mono<User> users(@Valid @RequestBody final User user) {
        // With @Valid, a body whose name is blank is rejected before this method runs; a valid
        // user is returned unchanged.
        return Mono.just(user);
    }

    @GetMapping("/async")
    public Mono<String> async() {
        // The call goes through the Spring proxy of AsyncTask, so @Async applies and the reported
        // name is the executor thread, not the request thread.
        return Mono.fromFuture(asyncTask.threadName());
    }

    @GetMapping("/colors")
    public Mono<List<String>> colors(@RequestParam("color") final List<String> colors) {
        // Repeated parameters bind in order, e.g. ?color=red&color=blue gives ["red", "blue"].
        return Mono.just(colors);
    }

    @GetMapping("/rest")
    public Mono<String> rest() {
        // Calls this same server's /colors endpoint over loopback and returns the response body as
        // a raw String rather than a parsed list.
        return webClient.get().uri("http://127.0.0.1:" + environment.getProperty("local.server.port") + "/colors",
                Map.of("color", List.of("red", "blue"))).retrieve().bodyToMono(String.class);
    }

    @GetMapping("/redis")
    public Mono<List<String>> redis(@RequestParam final String key) {
        // thenMany subscribes to the scan only after the set completes, so the new key is visible;
        // the list holds every key matching example:*, e.g. key=a then key=b returns both
        // example:a and example:b.
        return reactiveRedisTemplate.opsForValue().set("example:" + key, key)
                .thenMany(reactiveRedisKeyScanner.scan("example:*")).collectList();
    }

    public static class User {
        /**
         * Rejects a null, empty or whitespace-only name when the body is validated.
         */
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
