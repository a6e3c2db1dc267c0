/*
 * Holds the four values the applet sends for a login until the provider reads them through the
 * getters; tokens built by either constructor stay unauthenticated.
 */
package org.syratra.boot.calkin.core.wechat.login.applet.security.token;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class WeChatAppletLoginAuthenticationToken extends AbstractAuthenticationToken {

    private String rawData;
    private String signature;
    private String encryptedData;
    private String iv;

    public WeChatAppletLoginAuthenticationToken(
            String rawData,
            String signature,
            String encryptedData,
            String iv,
            Collection<? extends GrantedAuthority> authorities
    ) {
        // AbstractAuthenticationToken stores the authorities but leaves authenticated false, and
        // nothing in this class sets it true.
        super(authorities);
        this.rawData = rawData;
        this.signature = signature;
        this.encryptedData = encryptedData;
        this.iv = iv;
    }

    public WeChatAppletLoginAuthenticationToken(
            String rawData,
            String signature,
            String encryptedData,
            String iv
    ) {
        // A login request has no authorities yet, so an empty set is passed.
        this(rawData, signature, encryptedData, iv, Collections.emptySet());
    }

    @Override
    public Object getCredentials() {
        // This login has no password, so a fixed string is returned as credentials.
        return "N/A";
    }

    @Override
    public Object getPrincipal() {
        // The signature serves as the principal of the unauthenticated request.
        return signature;
    }

    public String getRawData() {
        return rawData;
    }

    public String getSignature() {
        return signature;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public String getIv() {
        return iv;
    }
}
