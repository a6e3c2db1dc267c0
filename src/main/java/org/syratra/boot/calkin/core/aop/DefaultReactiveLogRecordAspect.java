/*
 * Logs reactive controller calls. The around advice applies to methods of classes whose names end
 * in Controller, carrying a Spring request-mapping annotation and not marked LogIgnore. For
 * methods returning Mono, it chains three steps: a before-log of the request and caller, the
 * controller's own Mono, and an after-log of the value that Mono emits. Every other return type
 * just proceeds. Subclasses can override the logging hooks or the guest user, and can edit
 * ignoreList.
 */
package org.syratra.boot.calkin.core.aop;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Stream;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;
import org.syratra.boot.calkin.core.utils.ReactiveSecurityUtils;
import org.syratra.boot.calkin.core.utils.ReactiveWebUtils;
import org.syratra.boot.calkin.core.utils.ToStringUtils;

import reactor.core.publisher.Mono;

/**
 * 记录响应式controller请求日志的切面
 */
@Aspect
public abstract class DefaultReactiveLogRecordAspect {

  private static final Logger logger = LoggerFactory
      .getLogger(DefaultReactiveLogRecordAspect.class);


  /**
   * 记录方法参数时忽略的参数类型
   */
  protected List<Class> ignoreList = Lists
      .newArrayList(ServerWebExchange.class, ServerHttpRequest.class, ServerHttpResponse.class,
          FilePart.class);


  /**
   * AOP Pointcut 切所有Controller
   */
  @Pointcut("execution(* *..*Controller.*(..))")
  public void logJoinPointPackage() {

  }

  /**
   * AOP Pointcut 只切带有请求映射注解的方法
   */
  @Pointcut("(" + "@annotation(org.springframework.web.bind.annotation.RequestMapping)" + " ||"
      + "@annotation(org.springframework.web.bind.annotation.GetMapping)" + " ||"
      + "@annotation(org.springframework.web.bind.annotation.PostMapping)" + " ||"
      + "@annotation(org.springframework.web.bind.annotation.PutMapping)" + " ||"
      + "@annotation(org.springframework.web.bind.annotation.DeleteMapping)" + " ||"
      + "@annotation(org.springframework.web.bind.annotation.PatchMapping)" + ")")
  public void logJoinPointAnnotation() {

  }

  /**
   * AOP Pointcut 跳过包含 {@link org.syratra.boot.calkin.core.aop.annotation.LogIgnore} 的方法与类
   */
  @Pointcut("!(@within(org.syratra.boot.calkin.core.aop.annotation.LogIgnore)"
      + " || " + "@annotation(org.syratra.boot.calkin.core.aop.annotation.LogIgnore)" + ")")
  public void logJoinPointIgnore() {

  }

  /**
   * 统一处理返回类型
   *
   * @param pjp ProceedingJoinPoint
   * @return Object
   * @throws Throwable Throwable
   */
  @SuppressWarnings("checked")
  @Around("logJoinPointIgnore() && logJoinPointPackage() && logJoinPointAnnotation()")
  public final Object doAround(final ProceedingJoinPoint pjp) throws Throwable {
    // Only the declared return type is checked, so Flux and plain return values skip logging
    // entirely.
    if (pjp.getSignature() instanceof MethodSignature) {
      MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
      Class<?> returnType = methodSignature.getReturnType();
      // An exact match is required, so a method declared to return a Mono subclass is not logged.
      if (returnType.equals(Mono.class)) {
        try {
          // The after-log is attached through flatMap, so it runs only when the controller's Mono
          // emits a value; an empty Mono or an error signal produces no end log.
          return logBefore(pjp)
              .then((((Mono<?>) pjp.proceed())
                  .flatMap(o -> logAfter(pjp, o).thenReturn(o))
              ));
        } catch (Throwable throwable) {
          // A Throwable thrown synchronously while building the chain, for example by proceed, is
          // turned into an error signal, so callers of a Mono method always receive a Mono.
          return Mono.error(throwable);
        }
      }
    }
    return pjp.proceed();
  }


  /**
   * 增强前执行
   *
   * @param pjp ProceedingJoinPoint
   */
  protected Mono<Void> logBefore(ProceedingJoinPoint pjp) {
    // zip emits only when both sources emit; if no exchange is available, nothing is logged. The
    // guest fallback keeps unauthenticated requests from emptying the zip.
    return Mono
        .zip(ReactiveWebUtils.getServerWebExchange(),
            ReactiveSecurityUtils.getUserDetails()
                .switchIfEmpty(getGuestUser())
        )
        .doOnNext(objects -> {
          ServerWebExchange serverWebExchange = objects.getT1();
          ServerHttpRequest request = serverWebExchange.getRequest();
          String url = request.getURI().toString();
          HttpMethod method = request.getMethod();
          String uri = request.getPath().value();
          MultiValueMap<String, String> queryMap = request.getQueryParams();
          UserDetails user = objects.getT2();
          if (logger.isInfoEnabled()) {
            logger.info(
                "---请求开始,各个参数,userName:[{}],url:[{}],method:[{}],uri:[{}],ip:[{}],queryParams:[{}]---",
                user.getUsername(), url, method, uri, ReactiveWebUtils
                    .getRequestIpAddr(serverWebExchange), ToStringUtils.toString(queryMap));
            // Arguments that are instances of any ignoreList type, such as the exchange or an
            // uploaded FilePart, are dropped before the arguments are turned into a string.
            logger.info("---当前执行方法:[{}],方法参数:[{}]---", pjp.toLongString(),
                ToStringUtils.toString(Stream.of(pjp.getArgs())
                    .filter(o -> ignoreList.stream().noneMatch(aClass -> aClass.isInstance(o)))
                    .toArray()));
          }
        })
        .then()
        ;
  }


  /**
   * 增强后执行
   *
   * @param pjp    ProceedingJoinPoint
   * @param result 返回值
   */
  protected Mono<Void> logAfter(ProceedingJoinPoint pjp, Object result) {
    // The request is looked up again here rather than passed from logBefore; an empty lookup
    // simply skips the end log.
    return ReactiveWebUtils.getRequest()
        .doOnNext(request -> {
          String url = request.getURI().toString();
          if (logger.isInfoEnabled()) {
            logger.info("---url:[{}]请求结束,controller的返回值是:[{}]---", url,
                ToStringUtils.toString(result));
          }
        })
        .then();
  }

  /**
   * 未登录时使用的访客用户
   */
  protected Mono<UserInfo> getGuestUser() {
    // A new guest UserInfo is built on each call and supplies the user details, including the
    // userName logged for requests with no authenticated user.
    final UserInfo userInfo = new UserInfo(null,
        "guest",
        "guest", "N/A", Lists.newArrayList());
    return Mono.just(userInfo);
  }


}
