/*
 * Uniform response body holding a success flag, a code, a message and a payload, plus an attached
 * throwable that is kept out of JSON. The builder takes either raw values or a ResultInfoMessage.
 * Its success and code are copied immediately, but its message is an i18n key resolved only at
 * build, using the thread's locale for servlet or the exchange's locale for WebFlux. A data
 * supplier, when set, replaces data at build time.
 */
package org.syratra.boot.calkin.core.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Locale;
import java.util.function.Supplier;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.server.ServerWebExchange;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.exception.ResultInfoMessage;
import org.syratra.boot.calkin.core.utils.SpringBeanUtils;

import lombok.Data;

/**
 * 统一返回结果
 */
@Data
public class ResultInfo<T> implements Serializable {

    private static final long serialVersionUID = 2637916470380152217L;

    /**
     * 是否成功
     */
    private Boolean success;

    /**
     * 结果码
     */
    private String code;

    /**
     * 结果信息
     */
    private String message;

    /**
     * 返回数据
     */
    private T data;

    /**
     * 附带的异常，不输出到JSON
     */
    @JsonIgnore
    @JSONField(serialize = false, deserialize = false)
    private transient Throwable throwable;

    /**
     * Starts from an empty builder, so every field of the result is null unless set.
     */
    public static <T> ResultInfoBuilder<T> builder() {
        return new ResultInfoBuilder<>();
    }

    /**
     * 以结果信息构建，返回原始类型以便调用方推断数据类型
     */
    @SuppressWarnings("rawtypes")
    public static ResultInfoBuilder builder(final ResultInfoMessage resultInfoMessage, final Object... args) {
        // The args are kept for placeholder substitution when the message is resolved.
        return new ResultInfoBuilder<>().resultInfoMessage(resultInfoMessage, args);
    }

    public static <T> ResultInfo<T> commonSuccess() {
        // Data stays null; success and code come from COMMON_SUCCESS.
        return ResultInfo.<T>builder().resultInfoMessage(DefaultResultInfoEnum.COMMON_SUCCESS).build();
    }

    /**
     * Hand-written builder; it records intent, and build turns the message key and data supplier
     * into final values.
     */
    public static class ResultInfoBuilder<T> {

        private Boolean success;
        private String code;
        private String message;
        private T data;
        /**
         * Takes precedence over data at build even when both are set.
         */
        private Supplier<T> dataSupplier;
        private Throwable throwable;
        /**
         * When non-null, build resolves the message from it and ignores any value given to
         * message().
         */
        private ResultInfoMessage resultInfoMessage;
        private Object[] args;

        public ResultInfoBuilder<T> success(final Boolean success) {
            this.success = success;
            return this;
        }

        public ResultInfoBuilder<T> code(final String code) {
            this.code = code;
            return this;
        }

        public ResultInfoBuilder<T> message(final String message) {
            this.message = message;
            return this;
        }

        public ResultInfoBuilder<T> data(final T data) {
            this.data = data;
            return this;
        }

        /**
         * 构建时才取数据
         */
        public ResultInfoBuilder<T> dataSupplier(final Supplier<T> dataSupplier) {
            this.dataSupplier = dataSupplier;
            return this;
        }

        public ResultInfoBuilder<T> throwable(final Throwable throwable) {
            this.throwable = throwable;
            return this;
        }

        /**
         * 结果信息，其message为国际化消息的key，构建时以args解析
         */
        public ResultInfoBuilder<T> resultInfoMessage(final ResultInfoMessage resultInfoMessage, final Object... args) {
            // Success and code are copied now, so later calls to success() or code() override
            // them. A later message() call is still ignored because resultInfoMessage stays set. A
            // null resultInfoMessage throws NullPointerException here.
            this.resultInfoMessage = resultInfoMessage;
            this.args = args;
            this.success = resultInfoMessage.getSuccess();
            this.code = resultInfoMessage.getCode();
            return this;
        }

        /**
         * 以当前线程的语言环境构建(servlet)
         */
        public ResultInfo<T> build() {
            // LocaleContextHolder falls back to the JVM default locale when no locale is bound to
            // the thread.
            return build(LocaleContextHolder.getLocale());
        }

        /**
         * 以请求的语言环境构建(webflux)
         */
        public ResultInfo<T> build(final ServerWebExchange serverWebExchange) {
            // The exchange's locale comes from its locale context resolver, by default from the
            // Accept-Language header.
            return build(serverWebExchange.getLocaleContext().getLocale());
        }

        /**
         * Each call creates a new ResultInfo and invokes the data supplier again, so one builder
         * can produce several results.
         */
        private ResultInfo<T> build(final Locale locale) {
            ResultInfo<T> resultInfo = new ResultInfo<>();
            resultInfo.success = this.success;
            resultInfo.code = this.code;
            // Resolves the key only when a ResultInfoMessage was given; otherwise the plain
            // message is used as is.
            resultInfo.message = this.resultInfoMessage != null ? resolveMessage(locale) : this.message;
            resultInfo.data = this.dataSupplier != null ? this.dataSupplier.get() : this.data;
            resultInfo.throwable = this.throwable;
            return resultInfo;
        }

        private String resolveMessage(final Locale locale) {
            String key = this.resultInfoMessage.getMessage();
            // With no MessageSource bean, the raw key is returned as the message.
            MessageSource messageSource = SpringBeanUtils.getBeanIfAvailable(MessageSource.class);
            if (messageSource == null) {
                return key;
            }
            // The key doubles as the default, so a missing translation yields the key instead of
            // an exception. e.g. key "demo.key" with args ["bob"] and a "demo.key=user {0}" entry
            // resolves to "user bob".
            return messageSource.getMessage(key, this.args, key, locale);
        }
    }
}
