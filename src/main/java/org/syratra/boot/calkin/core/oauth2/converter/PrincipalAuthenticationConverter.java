/*
 * Turns an authenticated user into the map stored in OAuth2 tokens, and rebuilds the user from
 * that map. On the way out, convertUserAuthentication adds the JSON form of the principal under a
 * fixed key and rejects a user object that is not of the configured class. On the way in, the
 * parent class reads the user name and authorities, and extractPrincipal rebuilds a UserInfo from
 * the stored JSON map. Credentials are never kept; they are set to "N/A".
 */
package org.syratra.boot.calkin.core.oauth2.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.springframework.boot.autoconfigure.security.oauth2.resource.AuthoritiesExtractor;
import org.springframework.boot.autoconfigure.security.oauth2.resource.PrincipalExtractor;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.provider.token.DefaultUserAuthenticationConverter;
import org.syratra.boot.calkin.core.exception.BaseException;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;

/**
 * 登录授权的principal信息转换工具
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class PrincipalAuthenticationConverter extends DefaultUserAuthenticationConverter
    implements PrincipalExtractor, AuthoritiesExtractor {
    
    // Key for the principal's JSON form; extractPrincipal reads it back from the same key.
    private final String PRINCIPAL_USER = "principal_user";
    // The nested user object must be of this type when written, and is converted to it when read.
    private Class userClass;
    
    public PrincipalAuthenticationConverter(@NonNull Class userClass) {
        this.userClass = userClass;
    }
    
    @Override
    public Map<String, ?> convertUserAuthentication(Authentication authentication) {
        Map resp = super.convertUserAuthentication(authentication);
        // The principal must be a UserInfo, or this cast throws ClassCastException.
        UserInfo userInfo = (UserInfo) authentication.getPrincipal();
        Object user = userInfo.getUser();
        resp.put(PRINCIPAL_USER, JSON.toJSON(authentication.getPrincipal()));
        // A null user passes; any other user must be an instance of userClass or a subclass.
        if (user != null && (!userClass.isAssignableFrom(user.getClass()))) {
            /* 用户对象必须是配置的用户类型 */
            throw new BaseException("user class is not valid. '" + userClass + "' -> '" + user.getClass() + "'");
        }
        return resp;
    }
    
    @Override
    public Authentication extractAuthentication(Map<String, ?> map) {
        Authentication auth = super.extractAuthentication(map);
        if (auth != null) {
            // Returns null when the parent finds no user name in the map; otherwise authorities
            // come from the parent and the principal from extractPrincipal.
            return new UsernamePasswordAuthenticationToken(extractPrincipal((Map) map), "N/A", auth.getAuthorities());
        }
        return null;
    }
    
    @Override
    public List<GrantedAuthority> extractAuthorities(Map<String, Object> map) {
        Authentication auth = super.extractAuthentication(map);
        // Gives an empty, mutable list when the map has no user.
        return auth != null ? new ArrayList<>(auth.getAuthorities()) : new ArrayList<>();
        
    }
    
    @Override
    public Object extractPrincipal(Map<String, Object> map) {
        Authentication auth = super.extractAuthentication(map);
        if (auth != null) {
            // The map must hold principal_user as a map with userId and username, since toString
            // is called on both.
            Map user = (Map) map.get(PRINCIPAL_USER);
            
            // When there is a nested "user" entry it is converted to userClass; otherwise the
            // whole principal map is used as the user. Missing flags default to true, so
            // {"userId":7,"username":"a"} gives an enabled user with id "7".
            UserInfo userInfo = new UserInfo(
                user.containsKey("user") ? TypeUtils.castToJavaBean(user.get("user"), userClass) : user,
                user.get("userId").toString(), user.get("username").toString(), "N/A",
                ((Boolean) user.getOrDefault("enabled", true)), ((Boolean) user.getOrDefault("accountNonExpired", true)),
                ((Boolean) user.getOrDefault("credentialsNonExpired", true)),
                ((Boolean) user.getOrDefault("accountNonLocked", true)), auth.getAuthorities());
            return userInfo;
        }
        return null;
    }
    
}
