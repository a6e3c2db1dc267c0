/*
 * Demo endpoints for the library's per-user lock and session-authentication refresh annotations.
 * slow keeps a request open for two seconds, grant adds a role to the current user through the
 * shared user service, and vip is the path that SecurityConfig restricts to the VIP role.
 */
package org.syratra.example.reactive;

import java.time.Duration;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.syratra.boot.calkin.core.annotation.UpdateSessionAuthentication;
import org.syratra.boot.calkin.core.lock.UserLock;
import org.syratra.boot.calkin.core.utils.ReactiveSecurityUtils;

import reactor.core.publisher.Mono;

/**
 * {@link UserLock} 与 {@link UpdateSessionAuthentication} 的示例接口
 */
@RestController
public class LockController {

    private final ExampleUserDetailsService userDetailsService;

    public LockController(final ExampleUserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    /**
     * 同一用户同一时间只能有一个请求在执行
     */
    @UserLock
    @GetMapping("/slow")
    public Mono<String> slow() {
        // Mono.delay waits on a timer without blocking a thread, which still gives a two-second
        // window for a second request from the same user to overlap.
        return Mono.delay(Duration.ofSeconds(2)).thenReturn("done");
    }

    /**
     * 给当前用户加角色, 并刷新 session 中的认证信息
     */
    @UpdateSessionAuthentication
    @PostMapping("/grant")
    public Mono<String> grant(@RequestParam final String role) {
        // grant runs only if a current user is emitted; if getCurrentUser completes empty, nothing
        // is stored but thenReturn still emits the message. Granting VIP stores ROLE_VIP, so
        // /vip/hello passes once the session authentication is refreshed.
        return ReactiveSecurityUtils.getCurrentUser()
                .doOnNext(userInfo -> userDetailsService.grant(userInfo.getUsername(), role))
                .thenReturn("granted " + role);
    }

    @GetMapping("/vip/hello")
    public Mono<String> vip() {
        return Mono.just("hello vip");
    }
}
