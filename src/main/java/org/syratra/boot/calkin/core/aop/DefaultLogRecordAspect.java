/*
 * Abstract around-advice that logs controller requests: before the call it logs the user, URL,
 * HTTP method, URI, client IP, query parameters and the filtered method arguments, and after a
 * normal return it logs the return value. It advises only methods that match all three pointcuts:
 * the declaring type's name ends in "Controller", the method carries a Spring request-mapping
 * annotation, and neither the method nor its class carries LogIgnore. The class is abstract, so a
 * concrete subclass must be registered for the advice to run. Subclasses can override logBefore or
 * logAfter, or add types to ignoreList.
 */
package org.syratra.boot.calkin.core.aop;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.syratra.boot.calkin.core.utils.SecurityUtils;
import org.syratra.boot.calkin.core.utils.ToStringUtils;
import org.syratra.boot.calkin.core.utils.WebUtils;

/**
 * 记录controller请求日志的切面
 */
@Aspect
public abstract class DefaultLogRecordAspect {

  /**
   * Logger of this base class, so subclasses log under this name too and its INFO level governs
   * both log calls.
   */
  private static final Logger logger = LoggerFactory.getLogger(DefaultLogRecordAspect.class);

  /**
   * 记录方法参数时忽略的参数类型
   */
  protected List<Class> ignoreList = Lists.newArrayList(HttpServletRequest.class,
      HttpServletResponse.class, ModelAndView.class, MultipartFile.class,
      RedirectAttributes.class);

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
   * AOP 环绕执行
   *
   * @param pjp 同步ProceedingJoinPoint
   * @return 同步方法执行器
   * @throws Throwable 执行异常
   */
  @SuppressWarnings("checked")
  @Around("logJoinPointIgnore() && logJoinPointPackage() && logJoinPointAnnotation()")
  public final Object doAround(final ProceedingJoinPoint pjp) throws Throwable {
    // Runs before the target, and even with INFO disabled it still reads the request and the
    // security context.
    logBefore(pjp);
    // If the controller throws, the exception propagates here and logAfter is skipped, so a failed
    // request gets only the start log.
    Object result = pjp.proceed();
    logAfter(pjp, result);
    return result;
  }

  /**
   *
   * 增强前执行
   *
   *
   * @param pjp ProceedingJoinPoint
   */
  protected void logBefore(ProceedingJoinPoint pjp) {
    // Request data comes from WebUtils rather than the join point, so the advice assumes it runs
    // on a thread bound to a servlet request.
    HttpServletRequest request = WebUtils.getRequest();
    String url = request.getRequestURL().toString();
    String method = request.getMethod();
    String uri = request.getRequestURI();
    // A null user is logged as a null name rather than failing.
    UserDetails user = SecurityUtils.getUserDetails();
    Map<String, String[]> queryMap = request.getParameterMap();
    if (logger.isInfoEnabled()) {
      logger.info("---请求开始,各个参数,userName:[{}],url:[{}],method:[{}],uri:[{}],ip:[{}],queryParams:[{}]---"
          , user == null ? null : user.getUsername(), url, method, uri, WebUtils.getRequestIpAddr()
          , ToStringUtils.toString(queryMap));
      // isInstance also drops subclasses and implementations of the ignored types, e.g. any
      // MultipartFile implementation. Null arguments match no type, so they stay in the logged
      // array.
      logger.info("---当前执行方法:[{}],方法参数:[{}]---", pjp.toLongString(),
          ToStringUtils.toString(Stream.of(pjp.getArgs())
              .filter(o -> ignoreList.stream().noneMatch(aClass -> aClass.isInstance(o)))
              .toArray()));
    }
  }


  /**
   * 增强后执行
   *
   * @param pjp    ProceedingJoinPoint
   * @param result 返回值
   */
  protected void logAfter(ProceedingJoinPoint pjp, Object result) {
    HttpServletRequest request = WebUtils.getRequest();
    String url = request.getRequestURL().toString();
    if (logger.isInfoEnabled()) {
      // Only the request URL is repeated here, so start and end lines of concurrent requests are
      // paired by URL alone.
      logger.info("---url:[{}]请求结束,controller的返回值是:[{}]---", url, ToStringUtils.toString(result));
    }
  }


}
