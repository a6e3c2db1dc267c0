/*
 * Enables WeChat mini-program and open-platform login and supplies both user-details hooks. Each
 * hook maps the WeChat user straight to a new UserInfo with ROLE_USER, without storing or looking
 * up anything.
 */
package org.syratra.example.servlet;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.authority.AuthorityUtils;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;
import org.syratra.boot.calkin.core.wechat.login.applet.annotation.EnableWeChatAppletLogin;
import org.syratra.boot.calkin.core.wechat.login.applet.security.user.AppletUserDetailsService;
import org.syratra.boot.calkin.core.wechat.login.openplatform.annotation.EnableWeChatOpenPlatformLogin;
import org.syratra.boot.calkin.core.wechat.login.openplatform.security.user.OpenPlatformUserDetailsService;

/**
 * 微信登录: 小程序 (/wechat/applet/**) 和开放平台扫码 (/wechat/open-platform/**);
 * 微信接口地址见 application.yml 的 wechat.*, 指向替身 stubs/WeChatApiStub.java
 */
@Configuration
@EnableWeChatAppletLogin
@EnableWeChatOpenPlatformLogin
public class WeChatLoginConfig {

    /**
     * 小程序用户: 用户名为 openId, 实际应用中在这里查找或注册用户
     */
    @Bean
    public AppletUserDetailsService appletUserDetailsService() {
        // Nickname comes first and the openId fills the next two arguments. The password argument
        // is empty.
        return user -> new UserInfo<>(user.getNickName(), user.getOpenId(), user.getOpenId(), "",
                AuthorityUtils.createAuthorityList("ROLE_USER"));
    }

    /**
     * 扫码登录用户: 用户名为 openid
     */
    @Bean
    public OpenPlatformUserDetailsService openPlatformUserDetailsService() {
        // The open-platform user type spells its accessors getNickname and getOpenid, unlike the
        // mini-program type.
        return user -> new UserInfo<>(user.getNickname(), user.getOpenid(), user.getOpenid(), "",
                AuthorityUtils.createAuthorityList("ROLE_USER"));
    }
}
