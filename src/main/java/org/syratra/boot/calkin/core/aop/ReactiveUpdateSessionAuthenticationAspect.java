/*
 * Around-advice for methods annotated with UpdateSessionAuthentication that return Mono: once the
 * returned Mono completes, it re-authenticates the current user through
 * ReactiveSecurityUtils.autoLogin, optionally changing the session id. The emitted value, or its
 * absence, passes through unchanged. When no ReactiveSessionRepository bean exists, or the method
 * returns anything other than exactly Mono, the target simply proceeds.
 */
package org.syratra.boot.calkin.core.aop;

import com.google.common.collect.Maps;

import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.session.ReactiveSessionRepository;
import org.syratra.boot.calkin.core.annotation.UpdateSessionAuthentication;
import org.syratra.boot.calkin.core.utils.ReactiveSecurityUtils;
import org.syratra.boot.calkin.core.utils.SpelUtils;

import reactor.core.publisher.Mono;

/**
 * 处理 {@link UpdateSessionAuthentication} 的响应式切面
 */
@Aspect
public class ReactiveUpdateSessionAuthenticationAspect {

  private static final Logger logger = LoggerFactory.getLogger(ReactiveUpdateSessionAuthenticationAspect.class);

  /**
   * Optional; its absence is what turns the advice into a plain pass-through.
   */
  @Autowired(required = false)
  private ReactiveSessionRepository sessionRepository;

  /**
   * 环绕增强 返回Mono的方法执行后更新认证信息
   */
  @SuppressWarnings("checked")
  @Around("@annotation(org.syratra.boot.calkin.core.annotation.UpdateSessionAuthentication)")
  public Object doAround(final ProceedingJoinPoint pjp) throws Throwable {
    Signature signature = pjp.getSignature();
    if (sessionRepository == null) {
      return pjp.proceed();
    }
    if (signature instanceof MethodSignature) {
      MethodSignature methodSignature = (MethodSignature) signature;
      Class<?> returnType = methodSignature.getReturnType();
      // An exact class check, so methods declared to return Flux or a Mono subtype are not
      // handled.
      if (returnType.equals(Mono.class)) {
        UpdateSessionAuthentication finalUpdateSessionAuthentication = AnnotatedElementUtils
            .findMergedAnnotation(methodSignature.getMethod(),
                UpdateSessionAuthentication.class);
        // proceed() runs the target method now, during advice execution. The session update only
        // happens when the returned Mono is subscribed: after a value, or, through the
        // switchIfEmpty branch with a null retVal, after empty completion. The empty branch still
        // ends empty.
        return ((Mono<?>) pjp.proceed())
            .flatMap(result -> updateAuthentication(pjp, finalUpdateSessionAuthentication, result))
            .switchIfEmpty(
                Mono.just(1)
                    .flatMap(integer -> updateAuthentication(pjp, finalUpdateSessionAuthentication,
                        null))
                    .then(Mono.empty())
            );
      }
    }
    return pjp.proceed();
  }

  /**
   * Returns a Mono that runs the update and then emits result. Because fromSupplier with a null
   * result completes empty, the empty case stays empty. Errors from autoLogin propagate to the
   * subscriber.
   */
  private Mono<?> updateAuthentication(ProceedingJoinPoint pjp,
      UpdateSessionAuthentication finalUpdateSessionAuthentication,
      Object result) {
    String username = finalUpdateSessionAuthentication.username();
    // SpEL root for the annotation's username expression, exposing the method arguments as "args"
    // and the emitted value as "retVal".
    Map<String, Object> root = Maps.newHashMap();
    root.put("args", pjp.getArgs());
    root.put("retVal", result);
    username = SpelUtils.parse(username, root);
    //获取到有效用户信息，进行更新auth
    return ReactiveSecurityUtils.getCurrentUser()
        .doOnNext(userInfo -> logger.info("更新认证信息,username:{}", userInfo.getUsername()))
        .switchIfEmpty(Mono.fromRunnable(() -> logger.info("当前未登陆,跳过更新")))
        .flatMap(userInfo -> ReactiveSecurityUtils
            .autoLogin(userInfo.getUsername(), finalUpdateSessionAuthentication.changeSessionId()))
        .then(Mono.fromSupplier(() -> result));
  }

}
