/*
 * Stores and loads the Spring Security context as a WebSession attribute in WebFlux. save puts the
 * context into the session, or removes it when the context is null. load yields an empty Mono when
 * the attribute is absent.
 */
package org.syratra.boot.calkin.core.security.context;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 安全上下文信息持久化 基于 WebSession
 * <p>
 * 保存时不更换 session id, 由调用方决定(见 ReactiveSecurityUtils#autoLogin)
 */
public class WebSessionServerSecurityContextRepository implements ServerSecurityContextRepository {

    /**
     * session中保存安全上下文的属性名, 与servlet一致
     */
    private static final String SPRING_SECURITY_CONTEXT = "SPRING_SECURITY_CONTEXT";

    @Override
    public Mono<Void> save(final ServerWebExchange exchange, final SecurityContext context) {
        // doOnNext runs the attribute change only when the returned Mono is subscribed; then()
        // drops the session and signals completion.
        return exchange.getSession().doOnNext(webSession -> {
            if (context == null) {
                webSession.getAttributes().remove(SPRING_SECURITY_CONTEXT);
            } else {
                webSession.getAttributes().put(SPRING_SECURITY_CONTEXT, context);
            }
        }).then();
    }

    @Override
    public Mono<SecurityContext> load(final ServerWebExchange exchange) {
        // justOrEmpty turns a missing attribute into an empty result instead of an error, which
        // Spring Security reads as no authentication.
        return exchange.getSession().flatMap(webSession -> Mono.justOrEmpty(webSession.getAttribute(SPRING_SECURITY_CONTEXT)));
    }

}
