package org.syratra.example.reactive;

import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.syratra.boot.calkin.core.exception.handler.DefaultReactiveGlobalExceptionHandler;

/**
 * 全局异常处理
 */
@RestControllerAdvice
public class GlobalExceptionHandler extends DefaultReactiveGlobalExceptionHandler {
}
