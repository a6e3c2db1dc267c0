/*
 * Maps the jscode2session JSON reply through snake_case naming, so session_key fills sessionKey;
 * the @NotBlank fields make an error reply fail validation in the client.
 */
package org.syratra.boot.calkin.core.wechat.login.applet.client.resp;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 小程序 jscode2session 接口的返回
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Code2SessionResponse implements Serializable {

    @NotBlank
    private String openid;
    @NotBlank
    private String sessionKey;
    private String unionid;

}
