/*
 * Logs each outgoing RestTemplate request and its response at debug level, then returns the
 * response for the caller to read.
 */
package org.syratra.boot.calkin.core.rest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;

/**
 * 拦截并且记录请求和返回参数日志(debug级别)
 * <p>
 * 读取返回体需要请求工厂可重复读取，如 BufferingClientHttpRequestFactory
 */
public class LoggingClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(LoggingClientHttpRequestInterceptor.class);

    @Override
    public ClientHttpResponse intercept(final HttpRequest request, final byte[] body,
                                        final ClientHttpRequestExecution execution) throws IOException {
        // With debug off, no log strings are built and the response body is never read.
        if (!logger.isDebugEnabled()) {
            return execution.execute(request, body);
        }
        logger.debug("rest request: method={}, uri={}, headers={}, body={}", request.getMethod(), request.getURI(),
                request.getHeaders(), new String(body, StandardCharsets.UTF_8));
        ClientHttpResponse response = execution.execute(request, body);
        // Reads the whole response body as UTF-8 and hands the same response object back. The
        // caller reads the body again after this, so the body must be readable a second time.
        logger.debug("rest response: uri={}, status={}, body={}", request.getURI(), response.getRawStatusCode(),
                StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8));
        return response;
    }

}
