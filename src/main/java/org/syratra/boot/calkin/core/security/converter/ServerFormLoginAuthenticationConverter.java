/*
 * Builds an unauthenticated UsernamePasswordAuthenticationToken from a reactive login request.
 * convert reads the query parameters and the form body, merges them into one map, and
 * createAuthentication picks the first username and password values from it under the configured
 * parameter names. No session or verification code is involved, so the token only carries
 * credentials for a later authentication manager to check.
 */
package org.syratra.boot.calkin.core.security.converter;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * @description: Attempt解析器
 */
public class ServerFormLoginAuthenticationConverter implements ServerAuthenticationConverter {

	private String usernameParameter = "username";
	private String passwordParameter = "password";

	@Override
	public Mono<Authentication> convert(ServerWebExchange exchange) {
		// 合并 QueryParams 与表单参数
		return Mono.justOrEmpty(exchange.getRequest().getQueryParams()).zipWith(exchange.getFormData()).map(objects -> {
			// Query values go in first and form values second; because putAll replaces a key's
			// entire list, a form field overrides a query parameter with the same name.
			MultiValueMap<String, String> data = new LinkedMultiValueMap();
			data.putAll(objects.getT1());
			data.putAll(objects.getT2());
			return data;
		}).map(this::createAuthentication);
	}

	private UsernamePasswordAuthenticationToken createAuthentication(MultiValueMap<String, String> data) {
		// Missing parameters give null here and are passed into the token unchanged.
		String username = data.getFirst(usernameParameter);
		String password = data.getFirst(passwordParameter);
		return new UsernamePasswordAuthenticationToken(username, password);
	}

	/**
	 * Rejects null through Assert.notNull, which throws IllegalArgumentException, so the lookup
	 * keys can never become null.
	 */
	public void setUsernameParameter(String usernameParameter) {
		Assert.notNull(usernameParameter, "usernameParameter cannot be null");
		this.usernameParameter = usernameParameter;
	}

	public void setPasswordParameter(String passwordParameter) {
		Assert.notNull(passwordParameter, "passwordParameter cannot be null");
		this.passwordParameter = passwordParameter;
	}
}
