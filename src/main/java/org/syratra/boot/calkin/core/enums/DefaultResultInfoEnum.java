/*
 * Defines the built-in result outcomes, each with a success flag, a code and a message, and
 * exposes them through ResultInfoMessage. Each code comes from PropertyPlaceholder.getProperty
 * with a property key and a literal default. These calls run once, when the enum class
 * initializes. The returned string is then stored in a field, so a property change made after that
 * point does not reach any constant.
 */
package org.syratra.boot.calkin.core.enums;

import org.syratra.boot.calkin.core.exception.ResultInfoMessage;
import org.syratra.boot.calkin.core.utils.PropertyPlaceholder;

/**
 * 默认错误信息enum
 */
public enum DefaultResultInfoEnum implements ResultInfoMessage {

    /**
     * Each message string repeats its constant's name exactly. The success flag, rather than the
     * code, is what marks an outcome as a success or a failure.
     */
    COMMON_ERROR(Boolean.FALSE, PropertyPlaceholder.getProperty("commonError.code", "9801"), "COMMON_ERROR"),
    COMMON_SERVER_EXCEPTION(Boolean.FALSE, PropertyPlaceholder.getProperty("commonServerException.code", "9802"), "COMMON_SERVER_EXCEPTION"),
    COMMON_SUCCESS(Boolean.TRUE, PropertyPlaceholder.getProperty("commonSuccess.code", "9901"), "COMMON_SUCCESS"),
    /**
     * The default codes are grouped by their leading digits: 100xx for captcha, account and
     * session outcomes, 101xx for login and logout, 102xx for language, 103xx for registration and
     * 104xx for request checks.
     */
    KAPTCHA_NOT_FOUND(Boolean.FALSE, PropertyPlaceholder.getProperty("kaptchaNotFound.code", "10001"), "KAPTCHA_NOT_FOUND"),
    KAPTCHA_NOT_VALID(Boolean.FALSE, PropertyPlaceholder.getProperty("kaptchaNotValid.code", "10002"), "KAPTCHA_NOT_VALID"),
    ACCOUNT_OR_PASSWORD_NOT_VALID(Boolean.FALSE, PropertyPlaceholder.getProperty("accountOrPasswordNotValid.code", "10003"), "ACCOUNT_OR_PASSWORD_NOT_VALID"),
    ACCOUNT_HAS_BEEN_LOCKED(Boolean.FALSE, PropertyPlaceholder.getProperty("accountHasBeenLocked.code", "10004"), "ACCOUNT_HAS_BEEN_LOCKED"),
    ACCOUNT_HAS_BEEN_FROZEN(Boolean.FALSE, PropertyPlaceholder.getProperty("accountHasBeenFrozen.code", "10005"), "ACCOUNT_HAS_BEEN_FROZEN"),
    USER_NOT_LOGIN(Boolean.FALSE, PropertyPlaceholder.getProperty("userNotLogin.code", "10006"), "USER_NOT_LOGIN"),
    SESSION_EXPIRED(Boolean.FALSE, PropertyPlaceholder.getProperty("sessionExpired.code", "10007"), "SESSION_EXPIRED"),
    USER_NOT_ROLE(Boolean.FALSE, PropertyPlaceholder.getProperty("userNotRole.code", "10008"), "USER_NOT_ROLE"),
    LOGIN_SUCCESS(Boolean.TRUE, PropertyPlaceholder.getProperty("loginSuccess.code", "10101"), "LOGIN_SUCCESS"),
    lOGOUT_SUCCESS(Boolean.TRUE, PropertyPlaceholder.getProperty("logoutSuccess.code", "10102"), "lOGOUT_SUCCESS"),
    CHANGE_LANGUAGE_SUCCESS(Boolean.TRUE, PropertyPlaceholder.getProperty("changeLanguageSuccess.code", "10201"), "CHANGE_LANGUAGE_SUCCESS"),
    USER_NAME_ALREADY_EXISTS(Boolean.FALSE, PropertyPlaceholder.getProperty("userNameAlreadyExists.code", "10301"), "USER_NAME_ALREADY_EXISTS"),
    CONFIRM_PASSWORD_NOT_VALID(Boolean.FALSE, PropertyPlaceholder.getProperty("confirmPasswordNotValid.code", "10302"), "CONFIRM_PASSWORD_NOT_VALID"),
    PHONE_CODE_NOT_VALID(Boolean.FALSE, PropertyPlaceholder.getProperty("phoneCodeNotValid.code", "10303"), "PHONE_CODE_NOT_VALID"),
    DATA_VALIDATE_FAILED(Boolean.FALSE, PropertyPlaceholder.getProperty("dataValidateFailed.code", "10401"), "DATA_VALIDATE_FAILED"),
    UNSUPPORT_REQUEST_METHOD(Boolean.FALSE, PropertyPlaceholder.getProperty("unsupportRequestMethod.code", "10402"), "UNSUPPORT_REQUEST_METHOD"),

    /**
     * The lone semicolon closes the constant list, which Java requires before fields and methods
     * can follow; the trailing comma before it is legal.
     */
    ;


    /**
     * The field is a Boolean wrapper, but every constant passes Boolean.TRUE or Boolean.FALSE, so
     * it is never null here.
     */
    private Boolean success;
    private String code;
    private String message;

    /**
     * Enum constructors are private whether or not the keyword is written, so these constants are
     * the only instances.
     */
    private DefaultResultInfoEnum(Boolean success, String code, String message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
