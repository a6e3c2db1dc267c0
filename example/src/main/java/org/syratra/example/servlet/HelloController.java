/*
 * Returns a greeting for the name query parameter, defaulting to "world".
 */
package org.syratra.example.servlet;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例接口
 */
@RestController
public class HelloController {

    @GetMapping("/hello")
    public String hello(@RequestParam(defaultValue = "world") final String name) {
        return "hello " + name;
    }
}
