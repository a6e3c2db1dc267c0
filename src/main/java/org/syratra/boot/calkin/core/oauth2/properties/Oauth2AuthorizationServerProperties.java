/*
 * Binds the settings under oauth2.authorization-server. They choose the storage for client
 * details, authorization codes, approvals and tokens, each IN_MEMORY by default. They also hold
 * the JWT signing key and client definitions for in-memory use. Spring Boot's relaxed binding maps
 * a field such as tokenStoreType to token-store-type.
 */
package org.syratra.boot.calkin.core.oauth2.properties;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.security.crypto.keygen.Base64StringKeyGenerator;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;

@Data
@ConfigurationProperties("oauth2.authorization-server")
public class Oauth2AuthorizationServerProperties {

    private ClientDetailsServiceTypeEnum clientDetailsServiceType = ClientDetailsServiceTypeEnum.IN_MEMORY;
    private AuthorizationCodeServicesTypeEnum authorizationCodeServicesType = AuthorizationCodeServicesTypeEnum.IN_MEMORY;
    private ApprovalStoreTypeEnum approvalStoreType = ApprovalStoreTypeEnum.IN_MEMORY;
    private TokenStoreTypeEnum tokenStoreType = TokenStoreTypeEnum.IN_MEMORY;
    /**
     * JWT令牌的签名密钥, 多个实例及重启后须相同; 未配置时启动时随机生成
     */
    private String jwtSigningKey = new Base64StringKeyGenerator(32).generateKey();
    /**
     * Bound from oauth2.authorization-server.in-memory.
     */
    @NestedConfigurationProperty
    private InMemory inMemory = new InMemory();

    public enum ClientDetailsServiceTypeEnum {
        IN_MEMORY, JDBC
    }

    /**
     * REDIS is offered only for authorization codes.
     */
    public enum AuthorizationCodeServicesTypeEnum {
        IN_MEMORY, JDBC, REDIS
    }

    public enum ApprovalStoreTypeEnum {
        IN_MEMORY, JDBC
    }

    public enum TokenStoreTypeEnum {
        IN_MEMORY, JDBC, JWT
    }

    @Data
    public class InMemory {
        /**
         * Each map key, as in in-memory.client-details.<key>, names one entry bound into a
         * BaseClientDetails.
         */
        private Map<String, BaseClientDetails> clientDetails = Maps.newHashMap();
    }
}
