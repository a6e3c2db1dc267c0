/*
 * Maps the JSON reply of the WeChat sns/userinfo call. With no naming strategy, each field name
 * must equal its JSON key exactly.
 */
package org.syratra.boot.calkin.core.model.wechat.login.resp;

import java.util.List;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 微信 sns/userinfo 接口的返回
 */
@Data
public class UserInfoResponse {

    /**
     * Bean validation fails when openid is null or blank.
     */
    @NotBlank
    private String openid;
    private String nickname;
    private Integer sex;
    private String province;
    private String city;
    private String country;
    private String headimgurl;
    private List<String> privilege;
    private String unionid;

}
