/*
 * Wraps methods annotated with @UpdateSessionAuthentication. After the method returns, it
 * evaluates a username expression over the arguments and return value, then rewrites the stored
 * security context of each live session of that user with a newly obtained Authentication. The
 * request thread waits while the other sessions are updated in parallel on the shared
 * ForkJoinPool; afterwards the caller's own session is refreshed on the request thread through
 * auto-login. A blank username re-logs in only the current user. Session work is skipped unless
 * both a SessionRegistry and a SessionRepository bean exist.
 */
package org.syratra.boot.calkin.core.aop;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;
import org.syratra.boot.calkin.core.annotation.UpdateSessionAuthentication;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;
import org.syratra.boot.calkin.core.utils.SecurityUtils;
import org.syratra.boot.calkin.core.utils.SpelUtils;
import org.syratra.boot.calkin.core.utils.ToStringUtils;
import org.syratra.boot.calkin.core.utils.WebUtils;

@Aspect
public class UpdateSessionAuthenticationAspect {
    private static final Logger logger = LoggerFactory.getLogger(UpdateSessionAuthenticationAspect.class);

    @Autowired(required = false)
    private SessionRegistry sessionRegistry;
    @Autowired(required = false)
    private SessionRepository sessionRepository;
    /**
     * Required, unlike the session beans; the updates of other users' sessions run on this pool.
     */
    @Autowired
    private ForkJoinPool forkJoinPool;

    @Pointcut("@annotation(updateSessionAuthentication)")
    public void logJoinPointAnnotation(UpdateSessionAuthentication updateSessionAuthentication) {
    }

    @Around("logJoinPointAnnotation(updateSessionAuthentication)")
    @SuppressWarnings("unchecked")
    public Object doAround(ProceedingJoinPoint pjp, UpdateSessionAuthentication updateSessionAuthentication) throws Throwable {
        // 执行方法
        Object result = pjp.proceed();
        // Checked after proceeding, so the target still runs and its result is returned when
        // session updates are impossible.
        if (sessionRegistry == null || sessionRepository == null) {
            return result;
        }
        // 获取注解
        Signature signature = pjp.getSignature();
        if (signature instanceof MethodSignature) {
            MethodSignature methodSignature = (MethodSignature) signature;
            // A merged-annotation lookup also finds attributes declared through meta-annotations
            // or aliases, and it replaces the instance bound by the pointcut.
            updateSessionAuthentication = AnnotatedElementUtils
                    .findMergedAnnotation(methodSignature.getMethod(), UpdateSessionAuthentication.class);
        }
        String username = updateSessionAuthentication.username();
        Map<String, Object> root = Maps.newHashMap();
        // The username expression is evaluated against this map: the argument array under 'args'
        // and the target's return value under 'retVal'.
        root.put("args", pjp.getArgs());
        root.put("retVal", result);
        username = SpelUtils.parse(username, root);
        if (StringUtils.isNotBlank(username)) {
            Authentication authentication = SecurityUtils.attemptUpdateAuthentication(username);
            // Passing false leaves out sessions already marked expired.
            List<SessionInformation> sessions = sessionRegistry.getAllSessions(username, false);
            // An effectively final copy so the lambda below can read the annotation.
            UpdateSessionAuthentication finalUpdateSessionAuthentication = updateSessionAuthentication;
            // 请求和登录信息只在当前线程中, 当前登录用户的session在当前线程中更新
            String currentSessionId = SecurityUtils.isLogin() ? WebUtils.getSession().getId() : null;
            // join makes the advice wait until every other session has been saved, and it rethrows
            // a failure from the workers to the caller.
            forkJoinPool.submit(() -> {
                sessions.parallelStream().forEach(sessionInformation -> {
                    Session session = sessionRepository.findById(sessionInformation.getSessionId());
                    // The caller's own session is skipped here because it is refreshed below by
                    // autoLogin on the request thread.
                    if (!session.getId().equals(currentSessionId)) {
                        // 修改登录信息
                        SecurityContext securityContext = (SecurityContext) session
                                .getAttribute("SPRING_SECURITY_CONTEXT");
                        securityContext.setAuthentication(authentication);
                        session.setAttribute("SPRING_SECURITY_CONTEXT",
                                securityContext);
                        logger.info("更新session登录信息,user:{},sessionId:{}", ToStringUtils.toString(authentication.getPrincipal()), session.getId());
                        if (finalUpdateSessionAuthentication.changeSessionId()) {
                            // The id is changed before save, so the new id is persisted together
                            // with the new context.
                            session.changeSessionId();
                        }
                        sessionRepository.save(session);
                    }
                });
            }).join();
            // 判断当前登录用户
            if (sessions.stream().anyMatch(sessionInformation -> sessionInformation.getSessionId().equals(currentSessionId))) {
                logger.info("更新当前登录用户,user:{}", ToStringUtils.toString(authentication.getPrincipal()));
                SecurityUtils.autoLogin(authentication.getName(), updateSessionAuthentication.changeSessionId());
            }
        } else {
            // 判断当前登录用户
            UserInfo userInfo = SecurityUtils.getCurrentUser();
            if (userInfo != null) {
                logger.info("更新当前登录用户,user:{}", userInfo.getUsername());
                SecurityUtils.autoLogin(userInfo.getUsername(), updateSessionAuthentication.changeSessionId());
            } else {
                logger.info("当前未登录,跳过更新");
            }
        }

        return result;
    }
}
