/*
 * Applies @ControllerAdvice exception handlers to errors raised outside WebFlux controllers. init
 * must be called first with the advice cache and argument resolvers; until then both are empty, so
 * handleException passes every error on. handleException picks the first advice, in the map's
 * iteration order, whose resolver finds a method for the throwable. It invokes that method with
 * the exchange and throwable available as arguments, then writes the return value as the response
 * body.
 */
package org.syratra.boot.calkin.core.utils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.reactivestreams.Publisher;
import org.springframework.http.HttpStatus;
import org.springframework.web.method.ControllerAdviceBean;
import org.springframework.web.method.annotation.ExceptionHandlerMethodResolver;
import org.springframework.web.reactive.BindingContext;
import org.springframework.web.reactive.result.method.HandlerMethodArgumentResolver;
import org.springframework.web.reactive.result.method.InvocableHandlerMethod;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class ReactiveExceptionUtils {
    /**
     * Static state shared by all callers; init replaces both fields outright.
     */
    private static Map<ControllerAdviceBean, ExceptionHandlerMethodResolver> exceptionHandlerAdviceCache = Collections.emptyMap();

    private static List<HandlerMethodArgumentResolver> exceptionHandlerResolvers = Collections.emptyList();

    /**
     * 保存 @ControllerAdvice 的异常处理缓存及参数解析器
     */
    public static void init(final Map<ControllerAdviceBean, ExceptionHandlerMethodResolver> exceptionHandlerAdviceCache,
                            final List<HandlerMethodArgumentResolver> exceptionHandlerResolvers) {
        ReactiveExceptionUtils.exceptionHandlerAdviceCache = exceptionHandlerAdviceCache;
        ReactiveExceptionUtils.exceptionHandlerResolvers = exceptionHandlerResolvers;
    }

    /**
     * 调用匹配的 @ControllerAdvice 中的 @ExceptionHandler 方法处理控制器外抛出的异常, 无匹配时原样传递异常
     */
    public static Mono<Void> handleException(final ServerWebExchange exchange, final Throwable throwable) {
        // The first advice with a matching method wins, so the map's iteration order decides
        // between advices that both handle the throwable.
        for (Map.Entry<ControllerAdviceBean, ExceptionHandlerMethodResolver> entry : exceptionHandlerAdviceCache.entrySet()) {
            // No controller type is passed, since no controller is involved; an advice that fails
            // this check is skipped without looking up a method.
            final Method method = entry.getKey().isApplicableToBeanType(null)
                    ? entry.getValue().resolveMethodByThrowable(throwable) : null;
            if (method != null) {
                final InvocableHandlerMethod handlerMethod = new InvocableHandlerMethod(entry.getKey().resolveBean(), method);
                handlerMethod.setArgumentResolvers(exceptionHandlerResolvers);
                // The throwable is passed as a provided argument, so a handler parameter of its
                // type receives it directly.
                return handlerMethod.invoke(exchange, new BindingContext(), throwable)
                        .flatMap(result -> write(exchange, result.getReturnValue()))
                        .subscriberContext(context -> context.putNonNull(ServerWebExchange.class, exchange));
            }
        }
        // With no matching handler, the original error is re-emitted unchanged.
        return Mono.error(throwable);
    }

    /**
     * 以JSON格式写出处理方法的返回值(支持 {@link Publisher})
     */
    private static Mono<Void> write(final ServerWebExchange exchange, final Object returnValue) {
        // A status already set on the response is kept, and an unset status becomes 200 OK.
        final HttpStatus status = exchange.getResponse().getStatusCode() == null ? HttpStatus.OK : exchange.getResponse().getStatusCode();
        // A Publisher return value contributes only its first element. A null value or an empty
        // publisher gives an empty body, and flatMap then completes without calling send.
        final Mono<?> body = returnValue instanceof Publisher ? Mono.from((Publisher<?>) returnValue) : Mono.justOrEmpty(returnValue);
        return body.flatMap(value -> ReactiveWebUtils.send(exchange.getResponse(), value, status));
    }
}
