/*
 * Turns exceptions thrown while serving web requests into a ResultInfo, converts it with the
 * ResultInfoMapper bean, and writes it through WebUtils.send with a matching HTTP status. Each
 * handler logs the request URL and exception first, then builds the ResultInfo, either from a
 * DefaultResultInfoEnum entry or from the exception's own code and message, and then sends it. All
 * handlers share the buildResponseObj and logException hooks, which subclasses may override. Being
 * abstract, the class only takes effect through a concrete subclass. AccessDeniedException is
 * rethrown rather than answered, and InternalAuthenticationServiceException is unwrapped to its
 * cause before it is handled.
 */
package org.syratra.boot.calkin.core.exception.handler;

import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.exception.BaseException;
import org.syratra.boot.calkin.core.model.ResultInfo;
import org.syratra.boot.calkin.core.rest.mapper.ResultInfoMapper;
import org.syratra.boot.calkin.core.security.exception.AccountOrPwdNotValidException;
import org.syratra.boot.calkin.core.security.exception.VerifyCodeErrorException;
import org.syratra.boot.calkin.core.utils.ExceptionHandlerUtils;
import org.syratra.boot.calkin.core.utils.SpringBeanUtils;
import org.syratra.boot.calkin.core.utils.WebUtils;

/**
 * DefaultGlobalExceptionHandler
 */
public abstract class DefaultGlobalExceptionHandler {

    /**
     * Resolved once, when the handler object is constructed, so SpringBeanUtils must be able to
     * supply a ResultInfoMapper bean by then. Every response body in this class passes through
     * this mapper.
     */
    private ResultInfoMapper<?> resultInfoMapper = SpringBeanUtils.getBean(ResultInfoMapper.class);

    /**
     * Static and bound to this base class, so log lines from every subclass appear under this
     * class's name.
     */
    private final static Logger logger = LoggerFactory.getLogger(DefaultGlobalExceptionHandler.class);

    /**
     * 处理Throwable类型异常
     */
    @ExceptionHandler(value = {Throwable.class})
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public void handleException(final HttpServletResponse response,
                                final HttpServletRequest request,
                                final Throwable throwable) {
        //log request paramter and exception

        logger.error("Throwable Occured:: URL=" + request.getRequestURL(), throwable);

        // The exception message, which may be null, fills the COMMON_SERVER_EXCEPTION template,
        // and the throwable itself is attached to the result.
        ResultInfo<?> resultInfo = ResultInfo.builder(DefaultResultInfoEnum.COMMON_SERVER_EXCEPTION, throwable.getMessage()).throwable(throwable).build();
        // The status is passed to send explicitly because the handler writes the response itself;
        // it matches the 500 declared by @ResponseStatus.
        WebUtils.send(response, HttpStatus.INTERNAL_SERVER_ERROR, this.buildResponseObj(resultInfo));

    }

    /**
     * 处理BaseException类型异常
     */
    @ExceptionHandler(value = {BaseException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public void handleBaseException(final HttpServletResponse response,
                                    final HttpServletRequest request,
                                    final BaseException exception) {
        // log exception
        this.logException(request, exception);

        // Starts from an empty builder because neither branch below uses a fixed enum entry.
        ResultInfo.ResultInfoBuilder<String> builder = ResultInfo.builder();

        // A message object carried by the exception takes priority and is formatted with the
        // exception's args. Otherwise the result is marked failed and uses the exception's error
        // code, with "-1" substituted when that code is null or empty.
        if (exception.getResultInfoMessage() != null) {
            builder.resultInfoMessage(exception.getResultInfoMessage(), exception.getArgs());
        } else {
            builder.success(false)
                    .code(StringUtils.isEmpty(exception.getErrCode()) ? "-1" : exception.getErrCode())
                    .message(exception.getMessage());
        }

        ResultInfo<?> resultInfo = builder.build();

        WebUtils.send(response, HttpStatus.BAD_REQUEST, this.buildResponseObj(resultInfo));
    }


    /**
     * 处理HttpRequestMethodNotSupportedException类型异常
     */
    @ExceptionHandler(value = {HttpRequestMethodNotSupportedException.class})
    @ResponseStatus(HttpStatus.METHOD_NOT_ALLOWED)
    public void handleHttpRequestMethodNotSupportedException(final HttpServletResponse response,
                                                             final HttpServletRequest request,
                                                             final HttpRequestMethodNotSupportedException exception) {
        //log request paramter and exception
        this.logException(request, exception);

        // Fills the UNSUPPORT_REQUEST_METHOD template with the request URI, the rejected method
        // and the supported methods. For example, a DELETE on a GET/POST endpoint yields "[GET,
        // POST]"; a null array from getSupportedMethods becomes "null".
        ResultInfo<?> resultInfo = ResultInfo.builder(DefaultResultInfoEnum.UNSUPPORT_REQUEST_METHOD,
                request.getRequestURI(), exception.getMethod(), Arrays.toString(exception.getSupportedMethods()))
                .build();

        WebUtils.send(response, HttpStatus.METHOD_NOT_ALLOWED, this.buildResponseObj(resultInfo));
    }

    /**
     * 处理Bean Validation(JSR303)框架 的校验异常
     */
    @ExceptionHandler(value = MethodArgumentNotValidException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public void methodArgumentNotValidHandler(final HttpServletRequest request,
                                              HttpServletResponse response,
                                              final MethodArgumentNotValidException exception) throws Exception {
        this.logException(request, exception);

        // Collects the per-field messages into a map and wraps it as the data of a
        // DATA_VALIDATE_FAILED result.
        ResultInfo<?> resultInfo = this.processValidateError(this.getErrorMap(exception.getBindingResult()));

        WebUtils.send(response, HttpStatus.BAD_REQUEST, this.buildResponseObj(resultInfo));
    }

    /**
     * 处理Bean Validation(JSR303)框架 的校验异常
     */
    @ExceptionHandler(value = BindException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public void bindExceptionHandler(final HttpServletRequest request,
                                     final HttpServletResponse response,
                                     final BindException exception) throws Exception {
        this.logException(request, exception);

        // Takes the same path as the request-body validation handler, so both binding failures and
        // @Valid failures produce an identical response shape.
        ResultInfo<?> resultInfo = this.processValidateError(this.getErrorMap(exception.getBindingResult()));

        WebUtils.send(response, HttpStatus.BAD_REQUEST, this.buildResponseObj(resultInfo));
    }

    /**
     * The error map is returned to the client unchanged as the result's data.
     */
    private ResultInfo<HashMap<String, String>> processValidateError(final HashMap<String, String> errors) {
        return ResultInfo.<HashMap<String, String>>builder(DefaultResultInfoEnum.DATA_VALIDATE_FAILED)
                .data(errors)
                .build();
    }

    private HashMap<String, String> getErrorMap(final BindingResult bindingResult) {
        HashMap<String, String> errors = new HashMap<>();
        // Only field errors are read, so object-level (global) errors are left out of the
        // response. An empty binding result yields an empty map.
        for (FieldError fieldError : bindingResult.getFieldErrors()) {
            // Keyed by field name, so a later error on the same field overwrites an earlier one.
            // Two violations on "email" therefore leave only the last default message.
            errors.put(fieldError.getField(), fieldError.getDefaultMessage());
        }
        return errors;
    }

    /**
     * 密码不正确
     */
    @ExceptionHandler({AccountOrPwdNotValidException.class, BadCredentialsException.class})
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public void handleAccountOrPwdNotValidException(final HttpServletRequest request,
                                                    final HttpServletResponse response,
                                                    final AuthenticationException exception) {
        // log exception
        this.logException(request, exception);

        // Both exception types give the same fixed result, and the exception's own message is not
        // sent to the client.
        ResultInfo<?> resultInfo = ResultInfo.builder(DefaultResultInfoEnum.ACCOUNT_OR_PASSWORD_NOT_VALID).build();

        WebUtils.send(response, HttpStatus.UNAUTHORIZED, this.buildResponseObj(resultInfo));
    }

    /**
     * 验证码不正确
     */
    @ExceptionHandler({VerifyCodeErrorException.class})
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public void handleVerifyCodeErrorException(final HttpServletRequest request,
                                               final HttpServletResponse response,
                                               final VerifyCodeErrorException exception) {
        // log exception
        this.logException(request, exception);

        // A fixed KAPTCHA_NOT_VALID result with 401, independent of the exception's message.
        ResultInfo<?> resultInfo = ResultInfo.builder(DefaultResultInfoEnum.KAPTCHA_NOT_VALID).build();

        WebUtils.send(response, HttpStatus.UNAUTHORIZED, this.buildResponseObj(resultInfo));
    }

    /**
     * 帐号已被冻结
     */
    @ExceptionHandler({DisabledException.class})
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public void handleDisabledException(final HttpServletRequest request,
                                        final HttpServletResponse response,
                                        final DisabledException exception) {
        // log exception
        this.logException(request, exception);

        // A disabled account is reported as frozen with 401, kept separate from the
        // bad-credentials case.
        ResultInfo<?> resultInfo = ResultInfo.builder(DefaultResultInfoEnum.ACCOUNT_HAS_BEEN_FROZEN).build();

        WebUtils.send(response, HttpStatus.UNAUTHORIZED, this.buildResponseObj(resultInfo));
    }

    /**
     * 全局捕获 AccessDeniedException 异常
     */
    @ExceptionHandler({AccessDeniedException.class})
    public void handleException(final HttpServletResponse response,
                                final HttpServletRequest request,
                                final AccessDeniedException exception) {
        // Rethrown instead of answered, so no body is written here. Because this more specific
        // handler matches first, the Throwable handler never turns an access denial into a 500.
        throw exception;
    }

    /**
     * The wrapping exception says little by itself, so its cause is handled instead when one is
     * present.
     */
    @ExceptionHandler({InternalAuthenticationServiceException.class})
    public void handleInternalAuthenticationServiceException(final HttpServletResponse response,
                                                             final HttpServletRequest request,
                                                             final InternalAuthenticationServiceException exception) {

        Exception cause = (Exception) exception.getCause();
        if (cause != null) {
            // Passes the cause to the shared dispatcher with a null handler argument, so it is
            // handled as if it had been thrown directly.
            ExceptionHandlerUtils.processHandlerException(request, response, null, cause);
        } else {
            // With no cause to unwrap, this falls back to the Throwable handler, giving a 500
            // response.
            handleException(response, request, exception);
        }
    }

    /**
     * Override point for changing the body shape. By default it delegates to the mapper bean
     * resolved at construction.
     */
    protected Object buildResponseObj(ResultInfo<?> resultInfo) {
        return this.resultInfoMapper.apply(resultInfo);
    }

    /**
     * Logged at warn level with only the class and message, with no stack trace, unlike the
     * Throwable handler's error-level log.
     */
    protected void logException(HttpServletRequest request, Exception exception) {
        logger.warn("Exception Occured:: URL={}, exception:{}, message:{}", request.getRequestURL(), exception.getClass(), exception.getMessage());
    }
}
