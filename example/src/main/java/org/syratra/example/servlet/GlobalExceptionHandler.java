package org.syratra.example.servlet;

import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.syratra.boot.calkin.core.exception.handler.DefaultGlobalExceptionHandler;

/**
 * 全局异常处理
 */
@RestControllerAdvice
public class GlobalExceptionHandler extends DefaultGlobalExceptionHandler {
}
