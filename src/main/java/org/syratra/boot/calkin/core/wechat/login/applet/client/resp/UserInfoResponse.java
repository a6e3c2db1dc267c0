/*
 * Holds the decrypted user JSON, whose keys are already camelCase like openId, so no naming
 * strategy is set; watermark stays a raw map.
 */
package org.syratra.boot.calkin.core.wechat.login.applet.client.resp;

import java.util.Map;

import lombok.Data;

/**
 * 小程序解密后的用户信息
 */
@Data
public class UserInfoResponse {

    private String openId;
    private String nickName;
    private Integer gender;
    private String city;
    private String province;
    private String country;
    private String avatarUrl;
    private String unionId;
    private Map<String, Object> watermark;

}
