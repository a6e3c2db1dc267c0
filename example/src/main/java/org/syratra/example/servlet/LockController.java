/*
 * Servlet demo endpoints for the per-user lock and session-authentication refresh annotations.
 * slow blocks for two seconds, grant adds a role to the current user through the user service, and
 * vip is a plain greeting whose access the security configuration controls.
 */
package org.syratra.example.servlet;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.syratra.boot.calkin.core.annotation.UpdateSessionAuthentication;
import org.syratra.boot.calkin.core.lock.UserLock;
import org.syratra.boot.calkin.core.utils.SecurityUtils;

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
    public String slow() throws InterruptedException {
        // Blocks the request thread for two seconds, the window in which a second request from the
        // same user overlaps.
        Thread.sleep(2000);
        return "done";
    }

    /**
     * 给当前用户加角色, 并刷新 session 中的认证信息
     */
    @UpdateSessionAuthentication
    @PostMapping("/grant")
    public String grant(@RequestParam final String role) {
        // Dereferences the current user without a check, so it depends on /grant requiring login
        // in the security configuration.
        userDetailsService.grant(SecurityUtils.getCurrentUser().getUsername(), role);
        return "granted " + role;
    }

    @GetMapping("/vip/hello")
    public String vip() {
        return "hello vip";
    }
}
