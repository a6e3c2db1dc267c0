package org.syratra.boot.calkin.core.wechat.login.openplatform.client.resp;

/**
 * 微信开放平台 sns/userinfo 接口的返回
 */
public class UserInfoResponse extends org.syratra.boot.calkin.core.model.wechat.login.resp.UserInfoResponse {
}
