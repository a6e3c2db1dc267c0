package org.syratra.boot.calkin.core.enums;

/**
 * 请求标识符模式
 *
 */
public enum MatchMode {
    /**
     * 表示将请求标识符放在请求头中
     */
    HEADER,
    /**
     * 表示将请求标识符放在请求参数中
     */
    PARAM,

}
