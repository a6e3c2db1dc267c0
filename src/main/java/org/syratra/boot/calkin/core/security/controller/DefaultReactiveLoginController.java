/*
 * Reactive counterpart of the servlet login controller, returning Mono results built with the
 * ServerWebExchange. The login and logout handlers exist only so Swagger documents those paths.
 * The captcha handler encodes a kaptcha JPEG into the response and puts its text into the
 * WebSession under the configured key. The me endpoint resolves the exchange principal and defers
 * to the subclass's reactive loadUserByUsername. updateMeInfo refreshes the authentication through
 * ReactiveSecurityUtils before answering, and getRandomStr behaves like the servlet version.
 */
package org.syratra.boot.calkin.core.security.controller;

import com.google.code.kaptcha.Producer;
import com.google.code.kaptcha.util.Config;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DefaultDataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ServerWebExchange;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.model.ResultInfo;
import org.syratra.boot.calkin.core.utils.ReactiveSecurityUtils;
import org.syratra.boot.calkin.core.utils.SpringBeanUtils;

import reactor.core.publisher.Mono;

@Api(value = "用户登录", tags = "用户登录相关操作", description = "用户登录相关操作")
public abstract class DefaultReactiveLoginController<T> {

    /**
     * Shared by all requests; each captcha call allocates its own buffer from it.
     */
    private static final DefaultDataBufferFactory DEFAULT_DATA_BUFFER_FACTORY = new DefaultDataBufferFactory();

    /**
     * Logs under the base class name, even for subclasses.
     */
    private final Logger logger = LoggerFactory.getLogger(DefaultReactiveLoginController.class);

    /**
     * Unlike the servlet version, verifyCode is required here and the remember-me flag is hidden
     * from the docs.
     */
    @ApiOperation(value = "登录", notes = "登录")
    @RequestMapping(path = "${spring.extend.security.formLogin.loginProcessUrl:/login}", method = RequestMethod.POST)
    public Mono<ResultInfo<T>> login4Swagger(@ApiParam("登录名") @RequestParam final String username,
                                             @ApiParam("密码") @RequestParam final String password,
                                             @ApiParam("验证码") @RequestParam final String verifyCode,
                                             @ApiParam(name = "是否记住我(暂不支持)", hidden = true) @RequestParam(required = false, defaultValue = "false") final boolean rememberMe) {
        // 让Springfox对/login也生成API
        // 该方法由spring security拦截，所以不会在controller中走到这里
        return null;
    }

    /**
     * Documented as POST, matching this controller's mapping for logout.
     */
    @ApiOperation(value = "退出登录", notes = "退出登录")
    @RequestMapping(path = "${spring.extend.security.logout.logoutProcessUrl:/logout}", method = RequestMethod.POST)
    public Mono<ResultInfo<String>> logout4Swagger() {
        // 让Springfox对/logout也生成API
        // 该方法由spring security拦截，所以不会在controller中走到这里
        return null;
    }

    @ApiOperation(value = "获取登录验证码", notes = "获取登录验证码")
    @RequestMapping(path = "/kaptcha.jpg", method = RequestMethod.GET)
    public Mono<Void> handleRequest(@ApiParam(hidden = true) final ServerWebExchange serverWebExchange) throws Exception {
        // All work runs inside the session Mono, so nothing happens until it is subscribed. There
        // is no classpath check here; missing beans surface as an UnsupportedOperationException
        // thrown inside flatMap, which Reactor turns into an error signal.
        return serverWebExchange.getSession().flatMap(webSession -> {
            Producer captchaProducer = SpringBeanUtils.getBeanIfAvailable(Producer.class);
            Config config = SpringBeanUtils.getBeanIfAvailable(Config.class);
            if (captchaProducer != null && config != null) {
                HttpHeaders httpHeaders = serverWebExchange.getResponse().getHeaders();
                // These headers tell clients not to cache; add appends a second Cache-Control
                // value instead of replacing the first.
                httpHeaders.setExpires(0);
                httpHeaders.add("Cache-Control", "no-store, no-cache, must-revalidate");
                httpHeaders.add("Cache-Control", "post-check=0, pre-check=0");
                httpHeaders.setPragma("no-cache");
                httpHeaders.setContentType(MediaType.IMAGE_JPEG);
                String capText = captchaProducer.createText();
                logger.debug("验证码已生成");
                // The text is stored in the session attributes before the image is encoded,
                // replacing any earlier value under the same key.
                webSession.getAttributes().put(config.getSessionKey(), capText);

                BufferedImage bi = captchaProducer.createImage(capText);
                // ImageIO writes to an OutputStream, so the JPEG is encoded into memory first and
                // its bytes are then copied into the data buffer.
                DefaultDataBuffer defaultDataBuffer = DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer();
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    ImageIO.write(bi, "jpg", out);
                    out.flush();
                    defaultDataBuffer.write(out.toByteArray());
                } catch (Exception e) {
                    // An encoding failure is returned as an error signal rather than thrown from
                    // the lambda.
                    return Mono.error(e);
                }
                // writeAndFlushWith takes a publisher of publishers; a single inner Mono holding
                // the one buffer means one write followed by a flush.
                return serverWebExchange.getResponse().writeAndFlushWith(Mono.just(Mono.just(defaultDataBuffer)));
            } else {
                throw new UnsupportedOperationException("captchaProducer or config is null");
            }
        });
    }

    @ApiOperation(value = "获取当前登录用户信息", notes = "获取当前登录用户信息")
    @RequestMapping(path = "me", method = RequestMethod.GET)
    public Mono<ResultInfo<T>> getCurrentUserInfo(@ApiParam(hidden = true) final ServerWebExchange serverWebExchange) {
        // One builder serves both outcomes: with user data on the map path, or without data on the
        // fallback.
        ResultInfo.ResultInfoBuilder<T> builder = ResultInfo.builder(DefaultResultInfoEnum.COMMON_SUCCESS);
        // A request without a principal leaves getPrincipal empty, and an empty loadUserByUsername
        // result also ends empty. Both fall through to switchIfEmpty, whose result is built
        // eagerly when the chain is assembled, because Mono.just receives an already built value.
        return serverWebExchange.getPrincipal().flatMap(principal -> {
            if (principal != null) {
                return loadUserByUsername(principal.getName());
            }
            return Mono.empty();
        }).map(userInfo -> builder.data(userInfo).build(serverWebExchange)).switchIfEmpty(Mono.just(builder.build(serverWebExchange)));
    }

    /**
     * Should return an empty Mono rather than null for an unknown user, because flatMap rejects a
     * null publisher; an empty result makes the me endpoint answer without data.
     */
    protected abstract Mono<T> loadUserByUsername(String username);

    @ApiOperation(value = "更新当前登录用户信息", notes = "更新当前登录用户信息")
    @RequestMapping(path = "updateMeInfo", method = RequestMethod.PUT)
    public Mono<ResultInfo<String>> updateMeInfo(@ApiParam(hidden = true) final ServerWebExchange serverWebExchange) {
        // thenReturn emits the success result only after the update completes; if the update
        // signals an error, that error is passed on instead.
        return ReactiveSecurityUtils.updateMeAuthentication().thenReturn(ResultInfo.builder(DefaultResultInfoEnum.COMMON_SUCCESS).build(serverWebExchange));
    }

    /**
     * Same rules as the servlet helper: type 0 digits, 2 letters, anything else mixed. Example: in
     * digit mode a draw of 132 becomes '0' + (132 - 122 - 1) = '9'.
     */
    public static String getRandomStr(final int length, final int type) {
        String str = "";
        int beginChar = 97;
        int endChar = 122;
        if (type == 0) {
            // 数字
            beginChar = 123;
            endChar = 132;
        } else if (type == 2) {
            // 字符
            beginChar = 97;
            endChar = 122;
        } else {
            // 字符和数字混合
            beginChar = 97;
            endChar = 132;
        }
        Random random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            // Bounds are inclusive, so mixed mode has 36 outcomes: 26 letters followed by 10
            // values folded onto digits.
            int tmp = beginChar + random.nextInt(endChar - beginChar + 1);
            // 超出'z'的部分映射为数字
            if (tmp > 'z') {
                tmp = '0' + (tmp - 'z' - 1);
            }
            // Built by concatenation; a length of zero or less returns an empty string.
            str += (char) tmp;
        }
        return str;
    }

}
