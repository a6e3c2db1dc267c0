package org.syratra.boot.calkin.core.oauth2.config;

import org.springframework.context.annotation.Configuration;

/**
 * 标记: 已启用OAuth2授权服务器配置
 */
@Configuration
public class EnabledOauth2AuthorizationServerConfig {
}
