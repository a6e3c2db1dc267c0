/*
 * Turns exceptions raised while handling a reactive web request into error bodies that are written
 * straight to the response. Each handler logs the exception and builds a ResultInfo, either from a
 * DefaultResultInfoEnum constant or from the exception's own code and message. It then maps that
 * ResultInfo through buildResponseObj and sends it with ReactiveWebUtils.send, together with an
 * explicit HTTP status. Each send chain also gets the exchange added to its Reactor context
 * through addSubscriberContext. AccessDeniedException is the one case that is rethrown rather than
 * answered.
 */
package org.syratra.boot.calkin.core.exception.handler;

import java.util.HashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.support.WebExchangeBindException;
import org.springframework.web.server.MethodNotAllowedException;
import org.springframework.web.server.ServerWebExchange;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.exception.BaseException;
import org.syratra.boot.calkin.core.model.ResultInfo;
import org.syratra.boot.calkin.core.rest.mapper.ResultInfoMapper;
import org.syratra.boot.calkin.core.security.exception.AccountOrPwdNotValidException;
import org.syratra.boot.calkin.core.security.exception.VerifyCodeErrorException;
import org.syratra.boot.calkin.core.utils.ReactiveWebUtils;
import org.syratra.boot.calkin.core.utils.SpringBeanUtils;

import reactor.core.publisher.Mono;
import reactor.util.context.Context;

/**
 * DefaultReactiveGlobalExceptionHandler
 */
public abstract class DefaultReactiveGlobalExceptionHandler {

    /**
     * Resolved from the Spring context by SpringBeanUtils when an instance is built, so the bean
     * must exist by then. Every handler reaches it only through buildResponseObj.
     */
    private ResultInfoMapper<?> resultInfoMapper = SpringBeanUtils.getBean(ResultInfoMapper.class);

    private final static Logger logger = LoggerFactory.getLogger(DefaultReactiveGlobalExceptionHandler.class);

    /**
     * 处理Throwable类型异常
     */
    @ExceptionHandler(value = {Throwable.class})
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public Mono<Void> handleException(final ServerWebExchange serverWebExchange,
                                      final Throwable throwable) {
        //log request paramter and exception

        logger.error("{} Throwable Occured:: URL={}", serverWebExchange.getLogPrefix(), serverWebExchange.getRequest().getURI(), throwable);

        // The catch-all handler passes the throwable's message as an argument alongside the
        // generic server-error constant and attaches the throwable itself. It logs at error level
        // with the full stack trace, unlike logException.
        ResultInfo<?> resultInfo = ResultInfo.builder(DefaultResultInfoEnum.COMMON_SERVER_EXCEPTION, throwable.getMessage()).throwable(throwable).build(serverWebExchange);

        // The handler writes the body itself and returns Mono<Void>, so the status given here is
        // set on the response directly. The subscriber context makes the exchange visible to
        // operators inside the send chain.
        return ReactiveWebUtils
                .send(serverWebExchange.getResponse(), this.buildResponseObj(resultInfo), HttpStatus.INTERNAL_SERVER_ERROR)
                .subscriberContext(this.addSubscriberContext(serverWebExchange));
    }

    /**
     * 处理BaseException类型异常
     */
    @ExceptionHandler(value = {BaseException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Mono<Void> handleBaseException(final ServerWebExchange serverWebExchange,
                                          final BaseException exception) {
        // log exception
        this.logException(serverWebExchange, exception);

        // A bare builder is used because the result comes either from the exception's message
        // descriptor or from its raw fields, not from a fixed enum constant.
        ResultInfo.ResultInfoBuilder<String> builder = ResultInfo.builder();

        // When the exception carries a resultInfoMessage, that descriptor and the exception's args
        // decide the result. Otherwise the result is marked unsuccessful and uses errCode and
        // message directly. For example, an errCode of null or "" becomes code "-1".
        if (exception.getResultInfoMessage() != null) {
            builder.resultInfoMessage(exception.getResultInfoMessage(), exception.getArgs());
        } else {
            builder.success(false)
                    .code(StringUtils.isEmpty(exception.getErrCode()) ? "-1" : exception.getErrCode())
                    .message(exception.getMessage());
        }

        // Both branches finish the same way, so the exchange-dependent fields are filled in one
        // place.
        ResultInfo<?> resultInfo = builder.build(serverWebExchange);

        return ReactiveWebUtils
                .send(serverWebExchange.getResponse(), this.buildResponseObj(resultInfo), HttpStatus.BAD_REQUEST)
                .subscriberContext(this.addSubscriberContext(serverWebExchange));
    }


    /**
     * 处理MethodNotAllowedException类型异常
     */
    @ExceptionHandler(value = {MethodNotAllowedException.class})
    @ResponseStatus(HttpStatus.METHOD_NOT_ALLOWED)
    public Mono<Void> handleHttpRequestMethodNotSupportedException(final ServerWebExchange serverWebExchange,
                                                                   final MethodNotAllowedException exception) {
        //log request paramter and exception
        this.logException(serverWebExchange, exception);

        // The request URI, the rejected method and the supported methods are passed as arguments
        // with the unsupported-method constant.
        ResultInfo<?> resultInfo = ResultInfo.builder(DefaultResultInfoEnum.UNSUPPORT_REQUEST_METHOD,
                serverWebExchange.getRequest().getURI(), exception.getHttpMethod(), exception.getSupportedMethods())
                .build(serverWebExchange);

        return ReactiveWebUtils
                .send(serverWebExchange.getResponse(), this.buildResponseObj(resultInfo), HttpStatus.METHOD_NOT_ALLOWED)
                .subscriberContext(this.addSubscriberContext(serverWebExchange));
    }

    /**
     * 处理Bean Validation(JSR303)框架 的校验异常
     */
    @ExceptionHandler(value = MethodArgumentNotValidException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Mono<Void> methodArgumentNotValidHandler(final ServerWebExchange serverWebExchange,
                                                    final MethodArgumentNotValidException exception) throws Exception {
        // The two validation handlers share one path: field errors are flattened into a map and
        // wrapped as a data-validation failure. They differ only in the exception type they
        // accept.
        this.logException(serverWebExchange, exception);

        ResultInfo<?> resultInfo = this.processValidateError(serverWebExchange, this.getErrorMap(exception.getBindingResult()));

        return ReactiveWebUtils
                .send(serverWebExchange.getResponse(), this.buildResponseObj(resultInfo), HttpStatus.BAD_REQUEST)
                .subscriberContext(this.addSubscriberContext(serverWebExchange));
    }

    /**
     * 处理Bean Validation(JSR303)框架 的校验异常
     */
    @ExceptionHandler(value = WebExchangeBindException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Mono<Void> bindExceptionHandler(final ServerWebExchange serverWebExchange,
                                           final WebExchangeBindException exception) throws Exception {
        // WebExchangeBindException is the binding failure seen on the reactive stack, and it is
        // handled the same way as MethodArgumentNotValidException.
        this.logException(serverWebExchange, exception);

        ResultInfo<?> resultInfo = this.processValidateError(serverWebExchange, this.getErrorMap(exception.getBindingResult()));

        return ReactiveWebUtils
                .send(serverWebExchange.getResponse(), this.buildResponseObj(resultInfo), HttpStatus.BAD_REQUEST)
                .subscriberContext(this.addSubscriberContext(serverWebExchange));
    }

    /**
     * Puts the field-to-message map into the data slot under DATA_VALIDATE_FAILED, so clients get
     * per-field messages rather than a single string. Subclasses may override it to reshape the
     * validation response.
     */
    protected ResultInfo<HashMap<String, String>> processValidateError(final ServerWebExchange serverWebExchange,
                                                                       final HashMap<String, String> errors) {
        return ResultInfo.<HashMap<String, String>>builder(DefaultResultInfoEnum.DATA_VALIDATE_FAILED)
                .data(errors)
                .build(serverWebExchange);
    }

    /**
     * Only field errors are collected; object-level (global) errors in the BindingResult are left
     * out. A binding result with no field errors yields an empty map.
     */
    protected HashMap<String, String> getErrorMap(final BindingResult bindingResult) {
        HashMap<String, String> errors = new HashMap<>();
        for (FieldError fieldError : bindingResult.getFieldErrors()) {
            // HashMap.put overwrites, so when one field has several errors only the last in
            // getFieldErrors order survives. For example, errors "too short" then "required" on
            // "name" leave {name=required}.
            errors.put(fieldError.getField(), fieldError.getDefaultMessage());
        }
        return errors;
    }

    /**
     * 密码不正确
     */
    @ExceptionHandler({AccountOrPwdNotValidException.class, BadCredentialsException.class})
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public Mono<Void> handleAccountOrPwdNotValidException(final ServerWebExchange serverWebExchange,
                                                          final AuthenticationException exception) {
        // log exception
        this.logException(serverWebExchange, exception);

        // Bad credentials from Spring Security and the project's own account-or-password exception
        // both produce the same fixed result. The exception's message is not put in the body.
        ResultInfo<?> resultInfo = ResultInfo.builder(DefaultResultInfoEnum.ACCOUNT_OR_PASSWORD_NOT_VALID).build(serverWebExchange);

        return ReactiveWebUtils
                .send(serverWebExchange.getResponse(), this.buildResponseObj(resultInfo), HttpStatus.UNAUTHORIZED)
                .subscriberContext(this.addSubscriberContext(serverWebExchange));
    }

    /**
     * 验证码不正确
     */
    @ExceptionHandler({VerifyCodeErrorException.class})
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public Mono<Void> handleVerifyCodeErrorException(final ServerWebExchange serverWebExchange,
                                                     final VerifyCodeErrorException exception) {
        // log exception
        this.logException(serverWebExchange, exception);

        // Captcha failures get their own fixed result but share the 401 status with the credential
        // failures.
        ResultInfo<?> resultInfo = ResultInfo.builder(DefaultResultInfoEnum.KAPTCHA_NOT_VALID).build(serverWebExchange);

        return ReactiveWebUtils
                .send(serverWebExchange.getResponse(), this.buildResponseObj(resultInfo), HttpStatus.UNAUTHORIZED)
                .subscriberContext(this.addSubscriberContext(serverWebExchange));
    }

    /**
     * 帐号已被冻结
     */
    @ExceptionHandler({DisabledException.class})
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public Mono<Void> handleDisabledException(final ServerWebExchange serverWebExchange,
                                              final DisabledException exception) {
        // log exception
        this.logException(serverWebExchange, exception);

        // A disabled account maps to the frozen-account result, again with 401 and no exception
        // detail in the body.
        ResultInfo<?> resultInfo = ResultInfo.builder(DefaultResultInfoEnum.ACCOUNT_HAS_BEEN_FROZEN).build(serverWebExchange);

        return ReactiveWebUtils
                .send(serverWebExchange.getResponse(), this.buildResponseObj(resultInfo), HttpStatus.UNAUTHORIZED)
                .subscriberContext(this.addSubscriberContext(serverWebExchange));
    }

    /**
     * 全局捕获 AccessDeniedException 异常
     */
    @ExceptionHandler({AccessDeniedException.class})
    public void handleException(final ServerWebExchange serverWebExchange,
                                final AccessDeniedException exception) {
        // Rethrown so the denial propagates past this handler instead of becoming a response body
        // here.
        throw exception;
    }

    /**
     * The mapper decides the object that is actually serialized, so every handler's output shape
     * changes in one place. Subclasses may also override this method.
     */
    protected Object buildResponseObj(ResultInfo<?> resultInfo) {
        return this.resultInfoMapper.apply(resultInfo);
    }

    /**
     * Logs at warn level with only the exception class and message, without the stack trace.
     * Expected client errors therefore stay out of error-level logs.
     */
    protected void logException(ServerWebExchange serverWebExchange, Exception exception) {
        logger.warn("{} Exception Occured:: URL={}, exception:{}, message:{}",
                serverWebExchange.getLogPrefix(),
                serverWebExchange.getRequest().getURI(),
                exception.getClass(),
                exception.getMessage());
    }

    private Function<Context, Context> addSubscriberContext(ServerWebExchange serverWebExchange) {
        // putNonNull leaves the context unchanged when the exchange is null. Otherwise the
        // exchange is stored under the key ServerWebExchange.class.
        return context -> context.putNonNull(ServerWebExchange.class, serverWebExchange);
    }
}
