/*
 * Serializable per-session holder for the code-to-session response, shared by login steps in one
 * session.
 */
package org.syratra.boot.calkin.core.wechat.login.applet.client;

import java.io.Serializable;

import lombok.Data;

import org.syratra.boot.calkin.core.wechat.login.applet.client.resp.Code2SessionResponse;

@Data
public class WeChatAppletLoginContext implements Serializable {

    private Code2SessionResponse code2SessionResponse;

}
