/*
 * Maps the JSON reply of the WeChat access_token call. The snake_case naming strategy binds keys
 * such as expires_in and refresh_token to the camelCase fields.
 */
package org.syratra.boot.calkin.core.model.wechat.login.resp;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 微信 access_token 接口的返回
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AccessTokenResponse {

    /**
     * Bean validation rejects a reply whose token is null or only whitespace.
     */
    @NotBlank
    private String accessToken;
    private Long expiresIn;
    private String refreshToken;
    private String openid;
    private String scope;
    private String unionid;

}
