package org.syratra.example.reactive;

import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;
import org.syratra.boot.calkin.core.aop.DefaultReactiveLogRecordAspect;

/**
 * 请求日志切面
 */
@Aspect
@Component
public class LogRecordAspect extends DefaultReactiveLogRecordAspect {
}
