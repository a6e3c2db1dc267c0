package org.syratra.example.servlet;

import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.syratra.boot.calkin.core.exception.handler.DefaultGlobalExceptionHandler;

/**
 * 异常以 JSON 应答
 */
@RestControllerAdvice
public class GlobalExceptionHandler extends DefaultGlobalExceptionHandler {
}
