/*
 * Keeps two fixed accounts in memory, with passwords encoded once at construction and role sets
 * that grant can grow at runtime. findByUsername builds a fresh UserInfo from both maps on every
 * lookup, so a role added by grant appears at the next load.
 */
package org.syratra.example.reactive;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;

import reactor.core.publisher.Mono;

/**
 * 示例用户: admin/admin123 (ROLE_ADMIN), user/user123 (ROLE_USER), 保存在内存中
 */
@Service
public class ExampleUserDetailsService implements ReactiveUserDetailsService {

    /**
     * Username to encoded password; an entry here is what makes a username known.
     */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();

    /**
     * Username to authority names that already carry the ROLE_ prefix; concurrent key sets let
     * grant add while lookups read.
     */
    private final Map<String, Set<String>> roles = new ConcurrentHashMap<>();

    public ExampleUserDetailsService(final PasswordEncoder passwordEncoder) {
        passwords.put("admin", passwordEncoder.encode("admin123"));
        passwords.put("user", passwordEncoder.encode("user123"));
        roles.put("admin", ConcurrentHashMap.newKeySet());
        roles.put("user", ConcurrentHashMap.newKeySet());
        roles.get("admin").add("ROLE_ADMIN");
        roles.get("user").add("ROLE_USER");
    }

    @Override
    public Mono<UserDetails> findByUsername(final String username) {
        // An unknown username gives an empty Mono, because justOrEmpty turns the null password
        // into no value; the username fills the first three UserInfo arguments.
        return Mono.justOrEmpty(passwords.get(username)).map(password -> new UserInfo<>(username, username, username,
                password, AuthorityUtils.createAuthorityList(roles.get(username).toArray(new String[0]))));
    }

    /**
     * 给用户加一个角色
     */
    public void grant(final String username, final String role) {
        // The prefix is added here, so grant("admin", "VIP") stores ROLE_VIP, which hasRole("VIP")
        // matches. A username with no entry has no set, and the call throws NullPointerException.
        roles.get(username).add("ROLE_" + role);
    }
}
