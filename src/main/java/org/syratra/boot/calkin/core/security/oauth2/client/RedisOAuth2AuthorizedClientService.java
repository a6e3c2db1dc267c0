/*
 * Stores OAuth2 authorized clients in Redis hashes. Each client registration id gets one hash,
 * named by the key prefix plus that id. Within it, the field is the principal name and the value
 * is the client object. Load, save and remove all build the hash name the same way, so every
 * instance sharing data must use the same prefix.
 */
package org.syratra.boot.calkin.core.security.oauth2.client;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;

public class RedisOAuth2AuthorizedClientService implements OAuth2AuthorizedClientService {

    /**
     * Default prefix; registration id "github" maps to the hash
     * "spring:security:oauth2:authorizedClients:github".
     */
    private String key = "spring:security:oauth2:authorizedClients:";

    /**
     * When the instance is a Spring-managed bean, field injection runs after the constructor and
     * replaces the template passed in.
     */
    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    public RedisOAuth2AuthorizedClientService(RedisTemplate<Object, Object> redisTemplate) {

        this.redisTemplate = redisTemplate;
    }

    public RedisOAuth2AuthorizedClientService(RedisTemplate<Object, Object> redisTemplate, String redisKey) {

        this.redisTemplate = redisTemplate;
        this.key = redisKey;
    }

    @Override
    public <T extends OAuth2AuthorizedClient> T loadAuthorizedClient(String clientRegistrationId,
                                                                     String principalName) {

        // Unchecked cast of the stored value; a missing field yields null.
        return (T) redisTemplate.boundHashOps(key + clientRegistrationId).get(principalName);
    }

    @Override
    public void saveAuthorizedClient(OAuth2AuthorizedClient authorizedClient, Authentication principal) {

        redisTemplate.boundHashOps(key + authorizedClient.getClientRegistration().getRegistrationId())
                .put(principal.getName(), authorizedClient);
    }

    @Override
    public void removeAuthorizedClient(String clientRegistrationId, String principalName) {

        redisTemplate.boundHashOps(key + clientRegistrationId).delete(principalName);
    }
}
