/*
 * Builds a UserInfo from an OAuth2AuthenticatedPrincipal by reading one attribute as a map of user
 * fields. The attribute is named by the security.principal-user-name property, with principal_user
 * as the default. It uses the same field layout that the Jwt converter reads from a claim. convert
 * casts without checking, so canConvert must pass first.
 */
package org.syratra.boot.calkin.core.security.userdetails.converter;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;
import org.syratra.boot.calkin.core.utils.PropertyPlaceholder;

/**
 * Order 0 ranks this ahead of the Jwt converter at 100 wherever Spring's order is applied.
 */
@Order(0)
@SuppressWarnings({"unchecked", "rawtypes"})
public class OAuth2AuthenticatedPrincipal2UserDetailsConverter implements UserDetailsConverter {
	
	@Override
	public boolean canConvert(Object principal) {
		return principal instanceof OAuth2AuthenticatedPrincipal;
	}
	
	@Override
	public UserInfo convert(Object principal) {
		OAuth2AuthenticatedPrincipal oAuth2AuthenticatedPrincipal = (OAuth2AuthenticatedPrincipal) principal;
		JSONObject jsonObject = new JSONObject((Map<String, Object>) oAuth2AuthenticatedPrincipal
				.getAttribute(PropertyPlaceholder.getProperty("security.principal-user-name", "principal_user")));
		
		String password = jsonObject.getString("password");
		// A null or empty password becomes "N/A", so the UserInfo gets a non-empty value.
		password = StringUtils.isEmpty(password) ? "N/A" : password;
		// Absent boolean flags read as false. Each authorities element is cast to a map, and its
		// authority value, such as ROLE_USER, becomes a SimpleGrantedAuthority.
		UserInfo userInfo = new UserInfo<>(jsonObject.get("user"), jsonObject.getString("userId"), jsonObject.getString("username"), password, jsonObject.getBooleanValue("enabled"),
				jsonObject.getBooleanValue("accountNonExpired"), jsonObject.getBooleanValue("credentialsNonExpired"), jsonObject.getBooleanValue("accountNonLocked"),
				jsonObject.getJSONArray("authorities").stream()
						.map(o -> new SimpleGrantedAuthority(String.valueOf(((Map) o).get("authority")))).collect(Collectors.toList()));
		
		return userInfo;
	}
}
