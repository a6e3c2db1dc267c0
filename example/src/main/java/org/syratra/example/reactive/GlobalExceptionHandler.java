package org.syratra.example.reactive;

import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.syratra.boot.calkin.core.exception.handler.DefaultReactiveGlobalExceptionHandler;

/**
 * 异常以 JSON 应答
 */
@RestControllerAdvice
public class GlobalExceptionHandler extends DefaultReactiveGlobalExceptionHandler {
}
