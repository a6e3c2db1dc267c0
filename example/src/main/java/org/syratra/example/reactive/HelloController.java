/*
 * Returns a greeting for the name query parameter.
 */
package org.syratra.example.reactive;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * 示例接口
 */
@RestController
public class HelloController {

    @GetMapping("/hello")
    public Mono<String> hello(@RequestParam(defaultValue = "world") final String name) {
        // Without the parameter the reply is "hello world".
        return Mono.just("hello " + name);
    }
}
