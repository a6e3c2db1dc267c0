/*
 * Helpers for Spring WebFlux code that read the current request, resolve client and server
 * addresses, build absolute URLs and write JSON responses. Most Mono-returning methods reach the
 * request through getServerWebExchange. It looks the exchange up in the Reactor subscriber context
 * by its class and fails with BaseException when the exchange is absent, so those methods only
 * work inside a chain whose context carries it. Overloads taking a request or exchange do the same
 * work directly. The send methods serialize the body with fastjson, set the status and the JSON
 * content type, and write the bytes as one buffer.
 */
package org.syratra.boot.calkin.core.utils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DefaultDataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.CollectionUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriUtils;
import org.syratra.boot.calkin.core.exception.BaseException;

import reactor.core.publisher.Mono;

public class ReactiveWebUtils {
    private final static Logger logger = LoggerFactory.getLogger(ReactiveWebUtils.class);

    /**
     * One shared factory allocates the response buffers for every send call.
     */
    private static final DefaultDataBufferFactory DEFAULT_DATA_BUFFER_FACTORY = new DefaultDataBufferFactory();

    /**
     * 判断是否是Ajax请求
     */
    public static Mono<Boolean> isAjax(final ServerHttpRequest request) {
        String accept = request.getHeaders().getFirst("Accept");

        if (MediaType.parseMediaTypes(accept).stream().anyMatch(MediaType.APPLICATION_JSON::includes)) {
            return Mono.just(Boolean.TRUE);
        }

        final String header = request.getHeaders().getFirst("X-Requested-With");

        // The comparison ignores case, so "xmlhttprequest" also counts.
        if ("XMLHttpRequest".equalsIgnoreCase(header)) {
            logger.debug("\u5f53\u524d\u8bf7\u6c42\u4e3aAjax\u8bf7\u6c42");
            return Mono.just(Boolean.TRUE);
        } else {
            logger.debug("\u5f53\u524d\u8bf7\u6c42\u975eAjax\u8bf7\u6c42");
            return Mono.just(Boolean.FALSE);
        }
    }

    /**
     * 判断是否是Ajax请求
     */
    public static Mono<Boolean> isAjax() {
        return getServerWebExchange().map(ServerWebExchange::getRequest).flatMap(ReactiveWebUtils::isAjax);
    }

    /**
     * 判断是否非Ajax请求
     */
    public static Mono<Boolean> isNotAjax(final ServerHttpRequest request) {
        return isAjax(request).map(result -> !result);
    }

    /**
     * 获取访问者IP
     *
     * 在一般情况下使用Request.getRemoteAddr()即可，但是经过nginx等反向代理软件后，这个方法会失效。
     *
     * 本方法依次从Header中的X-Forwarded-For、Proxy-Client-IP、WL-Proxy-Client-IP获得第一个IP(用,分割)，
     * 如果都不存在再从X-Real-IP获取，如果还不存在则使用远程地址。
     */
    public static Mono<String> getRequestIpAddr() {
        return getServerWebExchange()
                .map(ServerWebExchange::getRequest)
                .map(request -> {
                    for (String header : new String[]{"X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP"}) {
                        final List<String> forwardList = request.getHeaders().get(header);
                        if (!CollectionUtils.isEmpty(forwardList)) {
                            final String ip = forwardList.get(0);
                            if (isValidIp(ip)) {
                                return ip.split(",")[0];
                            }
                        }
                    }
                    // X-Real-IP is returned whole, without splitting on commas.
                    final List<String> realIp = request.getHeaders().get("X-Real-IP");
                    if (!CollectionUtils.isEmpty(realIp)) {
                        final String ip = realIp.get(0);
                        if (isValidIp(ip)) {
                            return ip;
                        }
                    }
                    // Falls back to the socket peer; getHostString may give a host name, whereas
                    // the exchange overload below returns the numeric address.
                    return request.getRemoteAddress().getHostString();
                });
    }

    /**
     * 获取访问者IP
     *
     * 在一般情况下使用Request.getRemoteAddr()即可，但是经过nginx等反向代理软件后，这个方法会失效。
     *
     * 本方法依次从Header中的X-Forwarded-For、Proxy-Client-IP、WL-Proxy-Client-IP获得第一个IP(用,分割)，
     * 如果都不存在再从X-Real-IP获取，如果还不存在则使用远程地址。
     */
    public static String getRequestIpAddr(final ServerWebExchange serverWebExchange) {
        ServerHttpRequest request = serverWebExchange.getRequest();
        for (String header : new String[]{"X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP"}) {
            final List<String> forwardList = request.getHeaders().get(header);
            if (!CollectionUtils.isEmpty(forwardList)) {
                final String ip = forwardList.get(0);
                if (isValidIp(ip)) {
                    return ip.split(",")[0];
                }
            }
        }
        final List<String> realIp = request.getHeaders().get("X-Real-IP");
        if (!CollectionUtils.isEmpty(realIp)) {
            final String ip = realIp.get(0);
            if (isValidIp(ip)) {
                return ip;
            }
        }
        return request.getRemoteAddress().getAddress().getHostAddress();
    }

    private static Boolean isValidIp(final String ip) {
        // Blank values and the placeholder "unknown", in any letter case, are treated as absent.
        return StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip);
    }

    /**
     * 获取服务器IP地址
     */
    public static Mono<InetAddress> getServerIpAddress() throws SocketException {
        // The lookup runs on each subscription, not when this method is called, so the declared
        // SocketException is not thrown from here; failures arrive as a BaseException error
        // signal.
        return Mono.fromSupplier(() -> {
            // 获得本机的所有网络接口
            Enumeration<NetworkInterface> interfaces = null;
            try {
                interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface nif = interfaces.nextElement();
                    // 去除回环接口，子接口，未运行的接口
                    if (!nif.isUp() || nif.isLoopback() || nif.isVirtual()) {
                        continue;
                    }
                    // 得到网络接口绑定的所有ip
                    Enumeration<InetAddress> addresses = nif.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = addresses.nextElement();
                        if (addr.isLoopbackAddress() || !isAcceptableAddress(addr)) {
                            continue;
                        }
                        // The first remaining address of the first qualifying interface is
                        // returned, in the order the JDK enumerates them; IPv4 is not preferred
                        // over IPv6.
                        return addr;
                    }
                }
                // Reached only when no interface yields an address; this exception and any other
                // from the lookup are wrapped in BaseException by the catch below.
                throw new SocketException("Can't get our ip address, interfaces are: " + interfaces);
            } catch (Exception e) {
                throw new BaseException(e);
            }
        });
    }

    private static boolean isAcceptableAddress(final InetAddress addr) {
        return addr instanceof Inet4Address || addr instanceof Inet6Address;
    }

    /**
     * 获取主机地址
     */
    public static String getHost(final ServerHttpRequest request) {
        StringBuilder buf = new StringBuilder();
        final URI uri = request.getURI();
        final String scheme = uri.getScheme();
        final String name = uri.getHost();
        final int port = uri.getPort();
        buf.append(scheme).append("://").append(name);
        if ((port != -1)) {
            if ((scheme.equals("http") && (port != 80))
                    || (scheme.equals("https") && (port != 443))) {
                buf.append(':').append(port);
            }
        }
        return buf.toString();
    }

    /**
     * 获取主机地址
     */
    public static Mono<String> getHost() {
        // Same construction as the request overload, applied to the request taken from the
        // subscriber context.
        return getServerWebExchange().map(ServerWebExchange::getRequest).map(request -> {
            StringBuilder buf = new StringBuilder();
            final URI uri = request.getURI();
            final String scheme = uri.getScheme();
            final String name = uri.getHost();
            final int port = uri.getPort();
            buf.append(scheme).append("://").append(name);
            if ((port != -1)) {
                if ((scheme.equals("http") && (port != 80))
                        || (scheme.equals("https") && (port != 443))) {
                    buf.append(':').append(port);
                }
            }
            return buf.toString();
        });
    }

    /**
     * 根据request把相对地址转变成绝对地址
     * @param request
     * @param location 相对URL地址
     * @return 绝对URL地址
     */
    public static String toAbsolute(final ServerHttpRequest request, String location) {
        if (location == null) {
            return null;
        }
        boolean leadingSlash = location.startsWith("/");
        if (!leadingSlash && hasScheme(location)) {
            return location;
        }
        StringBuilder buf = new StringBuilder();
        final URI uri = request.getURI();
        final String scheme = uri.getScheme();
        final String name = uri.getHost();
        final int port = uri.getPort();
        final String contextPath = request.getPath().contextPath().value();
        try {
            buf.append(scheme).append("://").append(name);
            if ((port != -1)) {
                if ((scheme.equals("http") && (port != 80))
                        || (scheme.equals("https") && (port != 443))) {
                    buf.append(':').append(port);
                }
            }
            if (!leadingSlash) {
                //相对路径，基于当前请求路径所在目录
                String relativePath = request.getPath().value();
                int pos = relativePath.lastIndexOf('/');
                relativePath = relativePath.substring(0, pos);

                // 请求路径是编码后的, 解码后再编码, 保留路径中的'/'
                String encodedURI = URLEncoder
                        .encode(UriUtils.decode(relativePath, WebUtils.getDefaultCharset()), WebUtils.getDefaultCharsetString())
                        .replace("+", "%20").replace("%2F", "/");
                // The path was decoded and then re-encoded with the default charset; URLEncoder
                // writes spaces as "+" and '/' as "%2F", so those are mapped back to "%20" and '/'
                // to keep the path a path.
                buf.append(encodedURI).append('/');
            } else {

                // With context path "/app", "/login" becomes "/app/login" while "/app/login" stays
                // as is; an empty context path leaves every location unchanged.
                if (!location.startsWith(contextPath)) {
                    location = contextPath + location;
                }

            }
            buf.append(location);
        } catch (IOException e) {
            // URLEncoder.encode with a charset name throws UnsupportedEncodingException, an
            // IOException, for an unsupported name; it is rethrown unchecked with the location as
            // its message.
            IllegalArgumentException iae = new IllegalArgumentException(location);
            iae.initCause(e);
            throw iae;
        }
        return buf.toString();
    }

    /**
     * 根据request把相对地址转变成绝对地址
     * @param location 相对URL地址
     * @return 绝对URL地址
     */
    public static Mono<String> toAbsolute(final String location) {
        return getServerWebExchange().map(serverWebExchange -> toAbsolute(serverWebExchange.getRequest(), location));
    }

    /**
     * 判断uri是否包含协议,如http:或https:
     * @see RFC 2396
     */
    public static boolean hasScheme(final String uri) {
        int len = uri.length();
        for (int i = 0; i < len; i++) {
            char c = uri.charAt(i);
            if (c == ':') {
                return i > 0;
            } else if (!isSchemeChar(c)) {
                return false;
            }
        }
        return false;
    }

    /**
     * 判断是否是协议字符
     * @see RFC 2396
     */
    private static boolean isSchemeChar(final char c) {
        return Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.';
    }

    /**
     * 获取{@link ServerHttpRequest}
     * @return 请求实例
     */
    public static Mono<ServerHttpRequest> getRequest() {
        return getServerWebExchange().map(ServerWebExchange::getRequest);
    }

    /**
     * 获取{@link ServerHttpResponse}
     * @return 响应实例
     */
    public static Mono<ServerHttpResponse> getResponse() {
        return getServerWebExchange().map(ServerWebExchange::getResponse);
    }

    /**
     * 获取{@link ServerWebExchange}
     * @return 当前订阅实例
     */
    public static Mono<ServerWebExchange> getServerWebExchange() {
        // Emits an error rather than completing empty, so any chain built on it, including the
        // logging step in send, fails when the exchange is missing.
        return getFromContext(ServerWebExchange.class)
                .switchIfEmpty(Mono.error(() -> new BaseException("\u8ba2\u9605\u4e0a\u4e0b\u6587\u4e2d\u672a\u627e\u5230ServerWebExchange")));
    }

    public static Mono<Void> send(final ServerHttpResponse response, final Object body, final HttpStatus status) {
        response.setStatusCode(status);
        response.getHeaders().setContentType(MediaType.APPLICATION_JSON_UTF8);
        // The body is serialized when send is called, before subscription; WriteMapNullValue keeps
        // fields whose value is null in the JSON.
        DefaultDataBuffer defaultDataBuffer = DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer();
        defaultDataBuffer.write(JSONObject.toJSONBytes(body, SerializerFeature.WriteMapNullValue));

        // The exchange is fetched only to log the URL, but because then waits for it, a missing
        // exchange turns the result into an error and the buffer is never written.
        return getServerWebExchange()
                .doOnNext(serverWebExchange -> logger.info("\u53d1\u9001\u6570\u636e, url:{}, body:{}",
                        serverWebExchange.getRequest().getURI(),
                        ToStringUtils.toString(body)))
                .then(response.writeAndFlushWith(Mono.just(Mono.just(defaultDataBuffer))));
    }

    public static Mono<Void> send(final Mono<Object> body, final HttpStatus status) {
        // zip emits only when all three sources emit, so an empty body Mono completes without
        // setting the status or writing anything; here serialization and logging happen on
        // subscription.
        return Mono.zip(getRequest(), getResponse(), body).flatMap(objects -> {
            ServerHttpRequest request = objects.getT1();
            ServerHttpResponse response = objects.getT2();
            response.setStatusCode(status);
            response.getHeaders().setContentType(MediaType.APPLICATION_JSON_UTF8);
            final DefaultDataBuffer defaultDataBuffer = DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer();
            defaultDataBuffer.write(JSONObject.toJSONBytes(objects.getT3(), SerializerFeature.WriteMapNullValue));
            logger.info("\u53d1\u9001\u6570\u636e, url:{}, body:{}",
                    request.getURI(),
                    ToStringUtils.toString(objects.getT3()));
            // The nested Mono makes the single buffer one write-and-flush unit.
            return response.writeAndFlushWith(Mono.just(Mono.just(defaultDataBuffer)));
        });
    }

    public static Mono<Void> send(final Object body, final HttpStatus status) {
        // Resolves the response from the subscriber context, then delegates to the response
        // overload.
        return getResponse().flatMap(response -> send(response, body, status));
    }

    public static Mono<Void> send(final ServerHttpResponse response, final Object body) {
        return send(response, body, HttpStatus.OK);
    }

    public static Mono<Void> send(final Object body) {
        return send(body, HttpStatus.OK);
    }

    /**
     * 获取key
     */
    @SuppressWarnings("unchecked")
    public static <T> Mono<T> getFromContext(final Object key) {
        // Filtering on hasKey makes a missing key give an empty Mono instead of an error; the cast
        // is unchecked, so a value of another type fails only where the caller uses it.
        return Mono.subscriberContext()
                .filter(context -> context.hasKey(key))
                .map(context -> (T) context.get(key));
    }

    /**
     * 获取key
     */
    @SuppressWarnings("unchecked")
    public static <T> Mono<T> getFromContext(final Class<T> key) {
        // The class object itself serves as the key, which is how getServerWebExchange finds the
        // exchange.
        return Mono.subscriberContext()
                .filter(context -> context.hasKey(key))
                .map(context -> context.get(key));
    }
}
