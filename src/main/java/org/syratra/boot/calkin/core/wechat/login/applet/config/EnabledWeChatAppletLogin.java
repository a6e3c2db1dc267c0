package org.syratra.boot.calkin.core.wechat.login.applet.config;

/**
 * 启用微信授权
 */
public class EnabledWeChatAppletLogin {
}
