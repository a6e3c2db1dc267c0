package org.syratra.boot.calkin.core.wechat.login.openplatform.client;

import java.io.Serializable;

import lombok.Data;

/**
 * 会话中的开放平台登录状态
 */
@Data
public class WeChatLoginContext implements Serializable {

    /**
     * 跳转到扫码页时生成的state, 回调时校验
     */
    private String state;

}
