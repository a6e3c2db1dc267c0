/*
 * Static helpers for servlet code. They reach the current request and response through Spring's
 * thread-bound RequestContextHolder, so those helpers only work on a thread that is handling a
 * request. They also classify requests, read the caller's IP from proxy headers and write JSON
 * responses. send writes the status, content type and a fastjson body in that order, and
 * sendForbiddenError is send with status 403.
 */
package org.syratra.boot.calkin.core.utils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.syratra.boot.calkin.core.exception.BaseException;

public class WebUtils {
    private final static Logger logger = LoggerFactory.getLogger(WebUtils.class);

    /**
     * 获取默认字符集
     */
    public static Charset getDefaultCharset() {
        // UTF-8 is the single default used by both charset helpers.
        return StandardCharsets.UTF_8;
    }

    /**
     * 获取默认字符集名称
     */
    public static String getDefaultCharsetString() {
        return getDefaultCharset().name();
    }

    /**
     * 获取当前请求
     */
    public static HttpServletRequest getRequest() {
        // currentRequestAttributes throws IllegalStateException when no request is bound to this
        // thread; the cast assumes a servlet request.
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    /**
     * 获取当前响应
     */
    public static HttpServletResponse getResponse() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
    }

    /**
     * 获取当前session
     */
    public static HttpSession getSession() {
        // getSession() creates a session when the request has none.
        return getRequest().getSession();
    }

    /**
     * 判断是否是Ajax请求
     */
    public static boolean isAjax(final HttpServletRequest request) {
        if (MediaType.parseMediaTypes(request.getHeader("Accept")).stream().anyMatch(MediaType.APPLICATION_JSON::includes)) {
            return true;
        }
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
    }

    /**
     * 获取访问者IP
     *
     * 本方法依次从Header中的X-Forwarded-For、Proxy-Client-IP、WL-Proxy-Client-IP获得第一个IP(用,分割)，
     * 如果都不存在再从X-Real-IP获取，如果还不存在则使用远程地址。
     */
    public static String getRequestIpAddr() {
        final HttpServletRequest request = getRequest();
        for (String header : new String[]{"X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP"}) {
            final String ip = request.getHeader(header);
            if (isValidIp(ip)) {
                return ip.split(",")[0];
            }
        }
        final String realIp = request.getHeader("X-Real-IP");
        if (isValidIp(realIp)) {
            // X-Real-IP is returned whole, without splitting on commas.
            return realIp;
        }
        return request.getRemoteAddr();
    }

    private static boolean isValidIp(final String ip) {
        // Blank values and "unknown" in any letter case count as absent.
        return StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip);
    }

    /**
     * 以JSON格式发送数据
     */
    public static void send(final HttpServletResponse response, final HttpStatus status, final Object body) {
        // Status and content type are set before the stream is written, since the response may be
        // committed once bytes go out.
        response.setStatus(status.value());
        response.setContentType(MediaType.APPLICATION_JSON_UTF8_VALUE);
        logger.info("\u53d1\u9001\u6570\u636e, body:{}", ToStringUtils.toString(body));
        try {
            final ServletOutputStream outputStream = response.getOutputStream();
            // WriteMapNullValue keeps null fields in the JSON as null instead of dropping them.
            outputStream.write(JSONObject.toJSONBytes(body, SerializerFeature.WriteMapNullValue));
            outputStream.flush();
        } catch (IOException e) {
            // Rethrown unchecked, as the method declares no exceptions.
            throw new BaseException(e);
        }
    }

    /**
     * 以JSON格式发送403数据
     */
    public static void sendForbiddenError(final HttpServletResponse response, final Object body) {
        send(response, HttpStatus.FORBIDDEN, body);
    }
}
