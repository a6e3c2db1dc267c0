package org.syratra.boot.calkin.core.wechat.login.openplatform.config;

/**
 * 启用微信开放平台登录
 */
public class EnabledWeChatOpenPlatformLogin {
}
