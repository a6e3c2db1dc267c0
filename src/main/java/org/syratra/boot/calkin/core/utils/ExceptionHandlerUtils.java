/*
 * Passes an exception raised outside controllers to the container's HandlerExceptionResolver
 * beans, in order.
 */
package org.syratra.boot.calkin.core.utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerExceptionResolver;

public class ExceptionHandlerUtils {
    /**
     * 将控制器外抛出的异常交给容器中的 {@link HandlerExceptionResolver} (含 @ExceptionHandler/@ControllerAdvice) 按顺序处理
     *
     * @return 有解析器处理了该异常时返回true
     */
    public static boolean processHandlerException(final HttpServletRequest request, final HttpServletResponse response,
                                                  final Object handler, final Exception exception) {
        // anyMatch stops at the first resolver that returns a non-null ModelAndView, so later
        // resolvers are not tried. An empty ModelAndView still counts as handled.
        return SpringBeanUtils.getBeanProvider(HandlerExceptionResolver.class).orderedStream()
                .anyMatch(resolver -> resolver.resolveException(request, response, handler, exception) != null);
    }
}
