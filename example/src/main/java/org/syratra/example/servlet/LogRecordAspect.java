package org.syratra.example.servlet;

import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;
import org.syratra.boot.calkin.core.aop.DefaultLogRecordAspect;

/**
 * 请求日志切面
 */
@Aspect
@Component
public class LogRecordAspect extends DefaultLogRecordAspect {
}
